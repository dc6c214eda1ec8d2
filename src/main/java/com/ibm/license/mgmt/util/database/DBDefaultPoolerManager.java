package com.ibm.license.mgmt.util.database;

import com.ibm.license.mgmt.util.constants.ControlConstants;
import com.ibm.license.mgmt.util.copyright.Copyright;
import com.ibm.license.mgmt.util.exceptions.DB2TransactionException;
import com.ibm.license.mgmt.util.exceptions.ETLException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * This class implements the default DB pooler management,
 * based on a data source looked up through JNDI.
 */
public class DBDefaultPoolerManager implements IPoolerManager {

	/**
	 * The Copyright message.
	 */
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * The name of the current class.
	 */
	public static final String CLASSNAME = DBDefaultPoolerManager.class.getName();

	/**
	 * JNDI name used to find the DB data source
	 */
	public String jndiName = ControlConstants.DEFAULT_JNDI_NAME;

	/**
	 * DB data source
	 */
	private DataSource ds = null;

	/**
	 * Creates a pooler manager for the default JNDI name
	 */
	public DBDefaultPoolerManager() {
		init();
	}

	/**
	 * Creates a pooler manager for the given JNDI name
	 * 
	 * @param _jndiName
	 *            the JNDI name for the pool to be registered
	 */
	public DBDefaultPoolerManager(String _jndiName) {
		// A null or empty name keeps the default JNDI name.
		if (_jndiName != null && _jndiName.length() > 0) {
			jndiName = _jndiName;
		}

		init();
	}

	/**
	 * Looks up the connection pool through JNDI
	 */
	private void init() {

		final String METHOD = "init";
		LT.enter(CLASSNAME, "init jndiName is " + jndiName);

		try {
			// A failed lookup is logged only, and ds stays null. The failure shows up later as
			// CODDB3008E from getConnection().
			ds = (DataSource) DB2JndiLookup.getInstance().getService(jndiName);
			LT.debug(CLASSNAME, METHOD, "Got Datasource  " + jndiName);
		} catch (ETLException exception) {
			LT.error(CLASSNAME, METHOD, "Unable to find the data source for " + jndiName);
		}
	}

	/**
	 * Get a connection from the data source, with auto-commit disabled
	 * 
	 * @return a connection to the database
	 * @throws TransactionException
	 *             if the data source is not available or the connection fails
	 */
	public Connection getConnection() throws TransactionException {

		final String METHOD = "getConnection";
		Connection conn = null;

		try {
			if (ds == null) {
				LT.error(CLASSNAME, METHOD, "The datasource is not available");
				throw new TransactionException("CODDB3008E");
			}

			conn = ds.getConnection();
			// Auto-commit is turned off so the transaction layer decides when work is committed or
			// rolled back.
			conn.setAutoCommit(false);
			LT.debug(CLASSNAME, METHOD, "DB Connection successfully retrieved for " + jndiName);
		} catch (SQLException sqle) {
			String msg = "Caught exception: " + sqle.getLocalizedMessage();
			LT.error(CLASSNAME, METHOD, msg);
			// A connection whose auto-commit cannot be turned off goes back to the pool.
			releaseConnection(conn);
			// SQL failures, including the failure to turn off auto-commit, are wrapped so callers
			// only have to handle TransactionException.
			throw new DB2TransactionException(sqle);
		}

		return conn;
	}

	/**
	 * Release the connection to the pool
	 * 
	 * @param conn
	 *            the connection to be released
	 */
	public void releaseConnection(Connection conn) {

		// Null is ignored and close errors are swallowed, so releasing never throws.
		try {
			if (conn != null) {
				conn.close();
			}

		} catch (SQLException sqle) {
			// do nothing;
		}
	}
}
