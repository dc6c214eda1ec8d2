package com.ibm.license.mgmt.util.database;

import com.ibm.license.mgmt.util.copyright.Copyright;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.util.TreeMap;

/**
 * A simple Resource Manager that hands out connections from registered poolers.
 */
public class DBResourceManager {

    /**
     * The Copyright message.
     */
    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * The name of the current class.
     */
    public static final String CLASSNAME = DBResourceManager.class.getName();

    /**
     * This class follows the Singleton pattern.
     * It's instance.
     */
    private static DBResourceManager instance = null;

    /**
     * Pooler managers container: contains all <jndiName, poolerManager> pairs, 
     * where poolerManager is some implementation of the IPoolerManager interface
     */
    private TreeMap<String, IPoolerManager> poolers = null;
    
    /**
     * Provide the default pooler manager, to be used in case of standard single pool usage
     */
    private IPoolerManager defaultPoolerManager = null;
    
    /**
     * Based on Singleton pattern.
     * 
     * @return The instance of this DBResourceManager.
     */
    public static DBResourceManager getInstance() {

        // The instance is created lazily, once, under the class lock. Later calls skip the lock.
        if (DBResourceManager.instance == null) {
            synchronized (DBResourceManager.class) {
                if (DBResourceManager.instance == null) {
                    DBResourceManager.instance = new DBResourceManager();
                }
            }
        }

        return DBResourceManager.instance;
    }

    /**
     * Register a new pooler manager under a jndiName
     * 
     * @param jndiName the JNDI name under which the pool is registered
     */
    public void registerPooler(String jndiName) {
        // A name that is already registered keeps its first pooler manager. A second registration
        // is only logged.
        if (!poolers.containsKey(jndiName)) {
            poolers.put(jndiName, new DBDefaultPoolerManager(jndiName));
        } else {
            LT.debug(CLASSNAME, "registerPooler()",
                    "Pooler with JNDI: " + jndiName + " is already registered. Skipping registration.");
        }
    }

    /**
     * Unregister an existing pooler manager under a jndiName
     * 
     * @param jndiName 
     * @return the unregistered pooler manager
     */
    public IPoolerManager unregisterPooler(String jndiName) {
        // Returns null when nothing is registered under the name. The default manager stays
        // reachable through getConnection() even after its name is removed.
        return poolers.remove(jndiName);
    }
    
    /**
     * Returns a connection from the default pooler manager.
     * 
     * @return a database connection
     * @throws TransactionException
     *             if an error occurs
     */
    public synchronized Connection getConnection() throws TransactionException {
        // This always uses the manager created in the constructor, whatever is in poolers.
        return defaultPoolerManager.getConnection();
    }
    
    /**
     * {@link DBDefaultPoolerManager#releaseConnection(Connection)}
     * 
     * @param conn the connection to be released
     */
    public void releaseConnection(Connection conn) {
        defaultPoolerManager.releaseConnection(conn);
    }

    /**
     * Retrieves the connection from the pooler with the jndiName provided
     * 
     * @param jndiName the JNDI name of the pooler
     * @return the connection object
     * @throws TransactionException if any error occurs when requesting the connection
     */
    public synchronized Connection getConnection(String jndiName) throws TransactionException {
        IPoolerManager poolerManager = poolers.get(jndiName);

        if (null == poolerManager) {
            LT.warning(CLASSNAME
                    + "::getConnection :"
                    + "Pooler "
                    + jndiName
                    + " cannot be found!");
            // An unknown name fails with the JNDI name as the exception message.
            throw new TransactionException(jndiName);
        }

        return poolerManager.getConnection();
    }
    
    /**
     * Release a connection to the respective pooler
     * 
     * @param conn the connection to be released
     * @param jndiName the JNDI name of the pooler to release the connection to
     */
    public void releaseConnection(Connection conn, String jndiName) {
        IPoolerManager poolerManager = poolers.get(jndiName);

        if (null != poolerManager) {
            poolerManager.releaseConnection(conn);
        } else {
            // With no matching pooler, the connection is neither closed nor returned. Only a
            // warning is logged.
            LT.warning(CLASSNAME
                    + "::releaseConnection : "
                    + "Pooler "
                    + jndiName
                    + " cannot be found!");
        }
    }
        
    /**
     * Creates a new Resource Manager. Should only be called the first time.
     * NB: Adds the default pooler manager to the poolers list
     */
    private DBResourceManager() {    
        poolers = new TreeMap<String, IPoolerManager>();
        defaultPoolerManager = new DBDefaultPoolerManager();
        // The default manager is also registered under its own JNDI name, so
        // getConnection(thatName) and getConnection() reach the same pool.
        poolers.put(((DBDefaultPoolerManager) defaultPoolerManager).jndiName, defaultPoolerManager);
    }
}
