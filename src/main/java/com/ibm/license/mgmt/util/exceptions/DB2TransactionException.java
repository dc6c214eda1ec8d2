package com.ibm.license.mgmt.util.exceptions;

import com.ibm.license.mgmt.util.copyright.Copyright;

import java.sql.SQLException;

/**
 * A transaction failure caused by an SQLException; its message is the SQLException's.
 */
public class DB2TransactionException extends TransactionException {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	public DB2TransactionException(SQLException cause) {
		super(cause.getMessage());
		initCause(cause);
	}
}
