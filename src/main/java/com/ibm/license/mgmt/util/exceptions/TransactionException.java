package com.ibm.license.mgmt.util.exceptions;

import com.ibm.license.mgmt.util.copyright.Copyright;

/**
 * A failure of the transaction layer; the message is the error id or text.
 */
public class TransactionException extends Exception {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	public TransactionException(String message) {
		super(message);
	}
}
