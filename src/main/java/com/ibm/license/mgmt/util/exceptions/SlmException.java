package com.ibm.license.mgmt.util.exceptions;

import com.ibm.license.mgmt.util.copyright.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.SQLException;

/**
 * DB2 LMT exception class.
 */
public class SlmException extends LmtException {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** Class name to be used in LT methods. */
	static final String CLASSNAME = SlmException.class.getName();

	/**
	 * Set by the constructors taking a message id. Otherwise getLocalizedMessage returns null.
	 */
	private String localizedMessage;
	
	private static final long serialVersionUID = 1L;

	/**
	 * Message constructor
	 * 
	 * @param errorCode
	 *            message identifier
	 * @param msgParms
	 *            message parameters
	 */
	public SlmException(String errorCode, Object[] msgParms) {
		super(errorCode, msgParms);
		// Each constructor logs the new exception under CLASSNAME. The LmtException constructors
		// taking a nested exception also trace it, so one error can be logged twice.
		LT.error(CLASSNAME, this);
	}

	/**
	 * constructor which copies a LmtException.
	 * 
	 * @param lmtException
	 *            original exception.
	 */
	public SlmException(LmtException lmtException) {
		super(lmtException);
		LT.error(CLASSNAME, this);
	}
	
	/**
	 * SLM Exception constructor.
	 *
	 * @param internalError Error message ID
	 * @param e Originating exception
	 */
	public SlmException(String internalError, Exception e) {
		super(internalError, e);
		this.localizedMessage = internalError;
		LT.error(CLASSNAME, this);
	}
	
	/**
	 * SlmException
	 * 
	 * @param message
	 */
	public SlmException(String message) {
		super(message);
		this.localizedMessage = message;
		LT.error(CLASSNAME, this);
	}
	
	/**
	 * SlmException
	 * 
	 * @param paramsMsg
	 *            - param msg
	 * @param cause
	 *            - param cause
	 */
	public SlmException(String paramsMsg, SQLException cause) {
		// The SqlUtility conversions passing a SQLException pick this overload.
		super(paramsMsg, cause);
		this.localizedMessage = paramsMsg;
		LT.error(CLASSNAME, this);
	}
	
	/**
	 * SlmException
	 * 
	 * @param paramsMsg
	 *            - param msg
	 * @param params
	 *            - message parameters
	 * @param cause
	 *            - param cause
	 */
	public SlmException(String paramsMsg, Object[] params, SQLException cause) {
		super(paramsMsg,params,cause);
		this.localizedMessage = paramsMsg;
		LT.error(CLASSNAME, this);
	}
	
	/** {@inheritDoc} */
	@Override
  public String getLocalizedMessage() {
		// May be null; see the constructors that set it.
		return this.localizedMessage;
	}

}
