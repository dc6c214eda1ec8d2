package com.ibm.license.mgmt.util.exceptions;

import com.ibm.license.mgmt.util.copyright.Copyright;

import java.io.Serializable;
import java.util.Date;

/**
 * The message carried by an LmtException: its id, parameters, source and creation data.
 */
public class MessageImpl implements Cloneable, Serializable {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	private final String tmsId;

	private final Object[] textParameters;

	private final Date creationDate = new Date();

	private final String classCreationName;

	private String messageSource;

	/**
	 * @param tmsId
	 *            message identifier
	 * @param textParameters
	 *            message parameters, may be null
	 */
	public MessageImpl(String tmsId, Object[] textParameters) {
		this.tmsId = tmsId;
		this.textParameters = textParameters;
		// the first caller that is neither this class nor an exception
		this.classCreationName = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
				.walk(frames -> frames.map(StackWalker.StackFrame::getDeclaringClass)
						.filter(c -> c != MessageImpl.class && !Throwable.class.isAssignableFrom(c))
						.map(Class::getName).findFirst().orElse(null));
	}

	public void setMessageSource(String messageSource) {
		this.messageSource = messageSource;
	}

	public String getTMSID() {
		return tmsId;
	}

	public Object[] getTextParameters() {
		return textParameters;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public String getClassCreationName() {
		return classCreationName;
	}

	/**
	 * @return "ERROR", "WARNING" or "INFO" after the last letter of the id (E, W or I), else null
	 */
	public String getType() {
		if (tmsId == null || tmsId.length() == 0) {
			return null;
		}
		switch (tmsId.charAt(tmsId.length() - 1)) {
		case 'E':
			return "ERROR";
		case 'W':
			return "WARNING";
		case 'I':
			return "INFO";
		default:
			return null;
		}
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
