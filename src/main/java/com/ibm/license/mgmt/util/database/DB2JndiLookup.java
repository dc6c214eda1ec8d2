package com.ibm.license.mgmt.util.database;

import com.ibm.license.mgmt.util.copyright.Copyright;
import com.ibm.license.mgmt.util.exceptions.ETLException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * This class is in charge of looking up datasources in the JNDI context and
 * caching them for later use.
 */
public class DB2JndiLookup {
    /**
     * the class name
     */
    public static final String CLASSNAME = DB2JndiLookup.class.getName();

    /**
     * the copy right information
     */
    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * cache of datasources
     */
    private Hashtable<String,Object> cache = new Hashtable<String,Object>();
    
    /**
     * @return A JndiLookup implementation
     */
    public static DB2JndiLookup getInstance() {
        // Lazily created singleton. The second check inside the lock stops two racing threads from
        // each creating an instance.
        if ( instance == null ) {
            synchronized (DB2JndiLookup.class) {
                if ( instance == null )
                    instance = new DB2JndiLookup();
            }
        }
        return instance;
    }

    /**
     * Finds the jndi service specified by name and returns it.  The
     * returned object is cached so that subsequent calls specifying
     * the same name will not require the object to be looked up again.
     * The client must cast the object to the corresponding type.
     * @param name the jndi name of the service 
     * @return the object bound to that name
     * @throws ETLException if there is a problem looking up the jndi service
     */
    public Object getService(String name) throws ETLException {
        final String METHOD = "getService"; //$NON-NLS-1$

        // Only successful lookups are cached; a NamingException leaves nothing in the cache, so
        // the next call retries.
        if (cache.containsKey(name)) {
            return cache.get(name);
        } else {
            try {
                LT.debug(CLASSNAME, METHOD, "Looking up data source " + name); //$NON-NLS-1$
                // A new InitialContext is created only on a cache miss, and closed after the lookup.
                InitialContext initialContext = new InitialContext();
                Object ds;
                try {
                    ds = initialContext.lookup(name);
                } finally {
                    initialContext.close();
                }
                
                // Two threads that miss at the same time may both look up the name; the later put
                // wins.
                cache.put(name,ds);
                LT.debug(CLASSNAME, METHOD, "Datasource found " + ds.getClass().getName()); //$NON-NLS-1$
                return ds;
            } catch (NamingException ne) {
                String msg = "Caught Exception: " + ne.getLocalizedMessage(); //$NON-NLS-1$
                LT.error(CLASSNAME, METHOD, msg);
                // Only the message text is carried into the ETLException.
                throw new ETLException(msg);
            }
        }
    }
    
        
    /**
     * Private constructor and instance variable for singleton implementation
     */
    private DB2JndiLookup() {
        super();
    }
    
    /**
	 * Sets the instance implementation, e.g. a mock for unit tests.
	 */
	public static void setInstance(DB2JndiLookup jndiLookupMock) {
		// Replaces the singleton. Passing null makes the next getInstance create a new one.
		instance = jndiLookupMock;
	}
	private static volatile DB2JndiLookup instance = null;
    
}
