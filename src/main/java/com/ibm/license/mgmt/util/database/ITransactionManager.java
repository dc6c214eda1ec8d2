/*
 * Declares transaction control: begin, commit, rollback and end, with begin and end optionally
 * naming a data source, plus suspending a transaction object to resume later and reading or
 * setting the isolation level.
 */
package com.ibm.license.mgmt.util.database;

import com.ibm.license.mgmt.util.copyright.Copyright;
import com.ibm.license.mgmt.util.exceptions.TransactionException;

public interface ITransactionManager {

	static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/**
	 * Data source names that fit the begin and end overloads taking a String.
	 */
	String MSG_HANDLER_DATA_SOURCE = "msgDataSource";
	String HW_SCAN_DATA_SOURCE = "hwScanDataSource";
	
	public void begin() throws TransactionException;
	
	public void begin(String dataSource) throws TransactionException;
	
	public void commit() throws TransactionException;
	
	public void end();
	
	public void end(String dataSource);
	
	public void rollback();
	
	public ITransaction suspend();
	
	public void resume(ITransaction transaction);
	
	public ITransaction getTransaction();
	
	public int getIsolation() throws TransactionException;
	
	public void setIsolation(int level) throws TransactionException;
	
}
