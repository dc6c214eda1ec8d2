package com.ibm.license.mgmt.util.exceptions;

import com.ibm.license.mgmt.util.copyright.Copyright;

/**
 * A failure to look up a service, such as a data source in the JNDI context.
 */
public class ETLException extends Exception {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	public ETLException(String message) {
		super(message);
	}
}
