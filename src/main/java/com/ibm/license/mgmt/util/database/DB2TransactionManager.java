/*
 * Keeps at most one DB2Transaction per thread in a ThreadLocal and routes every transaction call
 * to it. begin creates it and takes a connection, while commit, rollback and the isolation methods
 * act on it. end releases the connection and clears the slot, and suspend and resume detach and
 * reattach the transaction. A thread must call end, or the matching end(poolerName), before it can
 * begin again.
 */
package com.ibm.license.mgmt.util.database;

import com.ibm.license.mgmt.util.copyright.Copyright;
import com.ibm.license.mgmt.util.exceptions.TransactionException;

public class DB2TransactionManager implements ITransactionManager {
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	/**
	 * This is a raw ThreadLocal, and most reads cast to DB2Transaction, so resume must only be
	 * given DB2Transaction objects or later calls fail with ClassCastException.
	 */
	private static ThreadLocal local = new ThreadLocal();

	@Override
	public void begin() throws TransactionException {	
		// A second begin on the same thread before end throws TransactionException instead of
		// nesting.
		DB2Transaction transaction = (DB2Transaction) local.get();
		if (transaction == null) {
			transaction = new DB2Transaction();			
			local.set(transaction);
		} else {
            throw new TransactionException("CODDB3008E"); //$NON-NLS-1$
		}
	}

	@Override
	public void begin(String poolerName) throws TransactionException {
		DB2Transaction transaction = (DB2Transaction) local.get();
		if (transaction == null) {
			transaction = new DB2Transaction(poolerName);			
			local.set(transaction);
		} else {
            throw new TransactionException("CODDB3008E"); //$NON-NLS-1$
		}
	}

	@Override
	public void commit() throws TransactionException {	
		DB2Transaction transaction = (DB2Transaction) local.get();
		if (transaction != null) {
			transaction.commit();
		} else {
			throw new IllegalStateException(
					"Try to commit a not existing transaction");
		}
	}

	@Override
	public void end() {
		// end does not commit, and with no transaction it does nothing.
		DB2Transaction transaction = (DB2Transaction) local.get();
		if (transaction != null) {
			transaction.releaseConnection();			
			local.set(null);
		}
	}

	@Override
	public void end(String poolerName) {
		DB2Transaction transaction = (DB2Transaction) local.get();
		if (transaction != null) {
			transaction.releaseConnection(poolerName);			
			local.set(null);
		}
	}

	@Override
	public void rollback() {
		DB2Transaction transaction = (DB2Transaction) local.get();
		if (transaction != null) {
			transaction.rollback();		
		}
	}

	@Override
	public ITransaction suspend() {
		// Returns null when none is active; the returned transaction keeps its connection until it
		// is resumed and ended.
		DB2Transaction transaction = (DB2Transaction) local.get();
		local.set(null);
		return transaction;
	}

	@Override
	public void resume(ITransaction transaction) {
		// Resuming onto a thread that already has a transaction throws, and resume(null) just
		// leaves the slot empty.
		DB2Transaction tx = (DB2Transaction) local.get();
		if (tx != null) {
			throw new IllegalStateException("Cannot resume the transaction");
		}
		local.set(transaction);
	}

	@Override
	public ITransaction getTransaction() {
		return (ITransaction) local.get();
	}

	@Override
	public int getIsolation() throws TransactionException {
		DB2Transaction transaction = (DB2Transaction) local.get();
		if (transaction != null) {
			 return transaction.getIsolation();
		} else {
			throw new IllegalStateException(
					"Try to commit a not existing transaction");
		}
	}

	@Override
	public void setIsolation(int isolationLevel) throws TransactionException {
		DB2Transaction transaction = (DB2Transaction) local.get();
		if (transaction != null) {
			transaction.setIsolation(isolationLevel);
		} else {
			throw new IllegalStateException(
					"Try to commit a not existing transaction");
		}
	}
}
