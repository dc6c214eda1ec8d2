package com.ibm.license.mgmt.util.database;

import com.ibm.license.mgmt.util.exceptions.TransactionException;

import java.sql.Connection;

/**
 * This interface is used by the DBResourceManager class.
 * It offers functionality for "pooler managers". These can either be traditional connection pool schemes,
 * or custom implementations for dealing with other databases
 */
public interface IPoolerManager {

    /**
     * Request a connection from the pooler management
     * 
     * @return the requested connection (or null if failed to assign a connection from the pool)
     * @throws TransactionException
     */
    public Connection getConnection() throws TransactionException;
    
    /**
     * Release a connection back to the pool
     * 
     * @param conn the connection to be released
     */
    public void releaseConnection(Connection conn);  
}
