/*
 * Hands out one shared ITransactionManager, created as a DB2TransactionManager on the first call;
 * the synchronized getter keeps concurrent first calls from creating two.
 */
package com.ibm.license.mgmt.util.database;

import com.ibm.license.mgmt.util.copyright.Copyright;

public class TransactionManagerFactory {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private static ITransactionManager transactionManager = null;
	
	public static synchronized ITransactionManager getTransactionManager(){
		if(transactionManager == null){
			transactionManager = new DB2TransactionManager();
		}
		return transactionManager;
	}
	
}
