package com.ibm.license.mgmt.util.database;

import com.ibm.license.mgmt.util.exceptions.TransactionException;

/**
 * Description of the main Transaction methods: commit, rollback and a generic way to specify
 * isolation. Isolation levels are given as int so that the API does not depend on the vendor.
 */
public interface ITransaction {

	/** Transaction isolation level constant : read uncommitted */
	public static final int ISOLATION_READ_UNCOMMITTED = 1;

	/** Transaction isolation level constant : read committed */
	public static final int ISOLATION_READ_COMMITTED = 2;

	/** Transaction isolation level constant : serializable */
	public static final int ISOLATION_SERIALIZABLE = 8;

	/** Transaction isolation level constant : repeatable read */
	public static final int ISOLATION_REPEATABLE_READ = 4;

	/**
	 * <p>
	 * Makes all changes made since the last commit or rollback permanent, and releases any database locks currently held
	 * by transaction.
	 * <p>
	 * 
	 */
	public void commit() throws TransactionException;

	/**
	 * Rolls back all changes made in the current transaction.
	 */
	public void rollback();

	/**
	 * Returns the current transaction isolation level
	 * 
	 * @exception TransactionException
	 *                an SQLException occurs
	 * 
	 */
	public int getIsolation() throws TransactionException;

	/**
	 * Set an isolation level for the transaction. Should be called after the connection is opened and before any
	 * statements are issued to the database.
	 * 
	 * @param isolation
	 *            level of isolation
	 * @exception TransactionException
	 *                thrown if there is a database connectivity error
	 * 
	 */
	public void setIsolation(int isolation) throws TransactionException;
}
