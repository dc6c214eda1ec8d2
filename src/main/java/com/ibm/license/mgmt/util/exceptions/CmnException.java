package com.ibm.license.mgmt.util.exceptions;

import com.ibm.license.mgmt.util.copyright.Copyright;

/**
 * A failure of the common message services, such as a message that cannot be formatted.
 */
public class CmnException extends Exception {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	public CmnException(String message) {
		super(message);
	}
}
