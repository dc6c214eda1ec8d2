/*
 * Wraps one JDBC connection, which the DBResourceManager singleton supplies when the object is
 * built, from either the default pool or a named one. commit, rollback and the isolation methods
 * act on that connection. setIsolation records the level in force before the first change, and
 * either releaseConnection restores that level before handing the connection back.
 */
package com.ibm.license.mgmt.util.database;

import com.ibm.license.mgmt.util.copyright.Copyright;
import com.ibm.license.mgmt.util.exceptions.DB2TransactionException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.SQLException;

public class DB2Transaction implements ITransaction {
    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    public static final String CLASSNAME = DB2Transaction.class.getName();

    private DBResourceManager resourceManager = null;

    private Connection connection = null;
    
    /**
     * Integer.MIN_VALUE is not any JDBC isolation constant, so it marks that the level was never
     * changed.
     */
    private final int TRANSACTION_LEVEL_NOT_CHANGED = Integer.MIN_VALUE; 
    
    private int originalIsolationLevel = TRANSACTION_LEVEL_NOT_CHANGED;

    public DB2Transaction() throws TransactionException {
        resourceManager = DBResourceManager.getInstance();
        connection = resourceManager.getConnection();
    }

    public DB2Transaction(String poolerName) throws TransactionException {
        resourceManager = DBResourceManager.getInstance();
        connection = resourceManager.getConnection(poolerName);
    }

    public Connection getConnection() {
        return connection;
    }

    public void releaseConnection() {
        final String METHOD = "releaseConnection"; //$NON-NLS-1$
        // ensure default isolation level upon closing transaction
        try {
        	// A failure to restore the level is only logged, so the connection is still released.
        	if(originalIsolationLevel != TRANSACTION_LEVEL_NOT_CHANGED) {
        		connection.setTransactionIsolation(originalIsolationLevel);
        	}
		} catch (SQLException e) {
			LT.error(CLASSNAME, METHOD, e);
		}
	    
        resourceManager.releaseConnection(connection);
    }

    /**
     * Passes the pool name to the resource manager along with the connection, matching the
     * constructor that took a pool name.
     */
    public void releaseConnection(String poolerName) {
        final String METHOD = "releaseConnection(String)"; //$NON-NLS-1$
        // ensure default isolation level upon closing transaction       
        try {
        	if(originalIsolationLevel != TRANSACTION_LEVEL_NOT_CHANGED) {
        		connection.setTransactionIsolation(originalIsolationLevel);
        	}
		} catch (SQLException e) {
			LT.error(CLASSNAME, METHOD, e);
		}
        resourceManager.releaseConnection(connection,poolerName);
    }

    @Override
    public void commit() throws TransactionException {
        try {
            connection.commit();
        } catch (SQLException sqle) {
        	throw new DB2TransactionException(sqle);
        }
    }

    /**
     * Any SQLException from the rollback is caught and dropped, so this method never throws one.
     */
    @Override
    public void rollback() {
        try {
            connection.rollback();
        } catch (SQLException exc) {

        }
    }

	@Override
	public int getIsolation() throws TransactionException {
        try {
            return connection.getTransactionIsolation();
        } catch (SQLException sqle) {
        	throw new DB2TransactionException(sqle);
        }
	}

	@Override
	public void setIsolation(int isolationLevel) throws TransactionException {
        try {
 
            // Only the first call records the level, so release returns to the level that held
            // before any change: starting at 2, setIsolation(8) then setIsolation(1) saves 2, and
            // release sets 2 again. The saved value is not cleared on release.
            if(originalIsolationLevel == TRANSACTION_LEVEL_NOT_CHANGED) {
            	// save current isolation level
            	originalIsolationLevel = connection.getTransactionIsolation();
            }
            connection.setTransactionIsolation(isolationLevel);
        } catch (SQLException sqle) {
        	throw new DB2TransactionException(sqle);
        }	
    }

}
