package com.ibm.license.mgmt.util.exceptions;

import com.ibm.license.mgmt.util.UTIL;
import com.ibm.license.mgmt.util.copyright.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;

/**
 * Exception base class that supports error message severity and optional Id and nested exception.
 */
public class LmtException extends java.lang.Exception implements IErrorCategories, IMessageException, IMessage {
	
	/**
	 * serialVersionUID 
	 */
	private static final long serialVersionUID = -4615021086933186034L;

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * this error code is returned by this exception if an error occurred and the errorCode was not
	 * set on the exception prior to getErrorCode() being called.
	 */
	protected static final String DEFAULT_ERROR_CODE = "CODDB3013E";

	/**
	 * category of this error.
	 */
	protected int errorCategory = 4;

	/**
	 * string explaining the "what": i.e what the error represents (eg.. status code, FIC enum etc.)
	 */
	protected String externalMessage = null;

	/**
	 * string explaining the "what": i.e what the error represents (eg.. status code, FIC enum etc.)
	 */
	protected String internalMessage = null;

	/**
	 * string explaining the "what": i.e what actions to take to correct the error
	 */
	protected String actionMessage = null;

	private MessageImpl messageImpl;

	/**
	 * Message constructor
	 * 
	 * @param errorCode
	 *            message identifier
	 * @param msgParms
	 *            message parameters
	 */
	public LmtException(String errorCode, Object[] msgParms) {
		// Unlike the constructors taking a nested exception, this one logs nothing.
		super(errorCode);
		messageImpl = new MessageImpl(errorCode, msgParms);
	}

	/**
	 * Default constructor.
	 */
	public LmtException() {
		this.messageImpl = new MessageImpl(DEFAULT_ERROR_CODE, (Object[]) null);
	}

	/**
	 * Copy constructor. This should be over written by the sub-class to do a deep copy.
	 * 
	 * @param lmtException
	 *            - object to copy.
	 */
	public LmtException(LmtException lmtException) {
		// Clones the source's message. A null source gets the default code. A source without a
		// message uses its localized message as the message id. Internal and external texts are
		// not copied.
		if (lmtException != null && lmtException.getImplementation() != null) {
			this.messageImpl = (MessageImpl) lmtException.getImplementation().clone();
		} else {
			this.messageImpl = new MessageImpl(lmtException != null ? lmtException.getLocalizedMessage()
					: DEFAULT_ERROR_CODE, (Object[]) null);
		}

	}

	/**
	 * Main constructor.
	 * 
	 * @param errorMessage
	 *            the error message.
	 * @param nestedTargetException
	 *            - optional nested exception to boot wrap.
	 */
	public LmtException(String errorMessage, Exception nestedTargetException) {
		super();
		// a nested LmtException passes on a copy of its own message
		if (nestedTargetException != null && nestedTargetException instanceof LmtException) {
			if (((LmtException) nestedTargetException).messageImpl != null) {
				this.messageImpl = (MessageImpl) ((LmtException) nestedTargetException).getImplementation().clone();
			}

		} else {
			// A null or non-LmtException nested exception makes errorMessage the message id and
			// both texts.
			this.messageImpl = new MessageImpl(errorMessage, (Object[]) null);
			internalMessage = errorMessage;
			externalMessage = errorMessage;
		}

		// tracing exception
		LT.error(this.getMessage(), nestedTargetException);
	}
	
	/**
	 * Error identifier constructor
	 * 
	 * @param errorMessage
	 *            error identifier
	 */
	public LmtException(String errorMessage) {
		super(errorMessage);
		this.messageImpl = new MessageImpl(errorMessage, null);
	}

	/**
	 * Error Id, message parameters and nested exception constructor
	 * 
	 * @param errorMessage
	 *            error identifier
	 * @param a
	 *            message parameters
	 * @param e
	 *            the nested exception
	 */
	public LmtException(String errorMessage, Object[] a, Exception e) {
		super(errorMessage);
		this.messageImpl = new MessageImpl(errorMessage, a);
		// tracing exception
		LT.error(this.getMessage(), e);
	}


	/**
	 * {@inheritDoc}
	 */
	public void setMessageSource(String msgSource) {
		this.messageImpl.setMessageSource(msgSource);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTMSID() {
		return this.messageImpl.getTMSID();
	}

	/**
	 * {@inheritDoc}
	 */
	public Object[] getTextParameters() {
		return this.messageImpl.getTextParameters();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isHelpAvailable() {
		// Always true, whatever the message.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public Date getCreationDate() {
		return this.messageImpl.getCreationDate();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getClassCreationName() {
		return this.messageImpl.getClassCreationName();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getType() {
		return this.messageImpl.getType();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getErrorCategory() {
		return this.errorCategory;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getErrorCode() {
		final String code = this.messageImpl.getTMSID();
		return code != null ? code : DEFAULT_ERROR_CODE;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getExplanation() {
		// Prefers internalMessage, then getMessage, then the literal "null". UTIL.notNull and
		// UTIL.isNull decide what counts as present.
		if (UTIL.notNull(this.internalMessage)) {
			return this.internalMessage;
		}
		final String ret = getMessage();
		if (UTIL.isNull(ret)) {
			return "null"; //$NON-NLS-1$
		}
		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText() {
		// Same fallback order as getExplanation, starting from externalMessage.
		if (UTIL.notNull(this.externalMessage)) {
			return this.externalMessage;
		}
		final String ret = getMessage();
		if (UTIL.isNull(ret)) {
			return "null"; //$NON-NLS-1$
		}
		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getAction() {
		// Built from getMessage only; the actionMessage field is not read.
		final String msg = getMessage();
		if (UTIL.isNull(msg)) {
			return "null"; //$NON-NLS-1$
		}
		return msg;
	}
	
	public MessageImpl getImplementation() {
		return this.messageImpl;
	}

}
