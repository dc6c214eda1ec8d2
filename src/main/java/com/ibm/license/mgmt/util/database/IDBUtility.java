package com.ibm.license.mgmt.util.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Database-specific helpers. The print methods return SQL fragments that callers splice into
 * statement text. In DB2Utility, methods without a Connection suspend any current transaction, do
 * their work in a private transaction, then resume the caller's. Methods that take a Connection
 * use it as given and do not commit. Table names are passed schema-qualified, as SCHEMA.TABLE, and
 * the existence checks split them at the first dot.
 */
public interface IDBUtility {

    /**
     * Return a representation of the maximum timestamp
     * allowed into a database (i.e. Database Timestamp)
     * @return a representation of the maximum timestamp
     */
    public abstract String printMaxTimestamp();

    /**
     * Return a representation of the minimum timestamp
     * allowed into a database (i.e. Database Timestamp)
     * @return a representation of the minimum timestamp
     */
    public abstract String printMinTimestamp();

    /**
     * Checks if a table with the specified fully qualified table name exists.
     * @param tableName - Fully qualified table name including schema.
     * @return true if table with the specified schema and table name exists.
     * @exception SQLException Thrown for DB access error.
     */
    public abstract boolean checkTableExistence(String tableName) throws SQLException;

    /**
     * Utility method for checking whether or not records with given <code>id</code> exists
     * in the database table with given <code>tableName</code>.
     * @param tableName - The table name
     * @param id - The identifier
     * @return <code>true</code>, if at least one record exists, <code>false</code> otherwise
     * @throws SQLException Thrown on database access failure  
     */
    public boolean checkIfRecordsExists(String tableName, Long id) throws SQLException;
    
    /**
     * Drop a table if exists.
     * @param tableName - Fully qualified table name including schema.
     * @exception SQLException Thrown for DB access error.
     */
    public abstract void dropTable(String tableName) throws SQLException;

    /**
     * Drop a table if exists.
     * @param tableName - Fully qualified table name including schema.
     * @param connection The connection to be used
     * @param ifCheckExistence
     * @exception SQLException Thrown for DB access error.
     */
    public abstract void dropTable(String tableName, Connection connection, boolean ifCheckExistence)
        throws SQLException;

    /**
     * Returns a timestamp with the current time in GMT time zone.
     * @throws SQLException
     *             on database access error
     * @return a timestamp
     */
    public abstract Timestamp getCurrentGmtTimestamp() throws SQLException;

    /**
     * Returns a timestamp with the current time, forcing it to be in GMT. Pass
     * it an open connection which it will use. Does not commit or close the
     * connection.
     * @param conn
     *            an open connection
     * @throws SQLException
     *             on database access error
     * @return Timestamp (in GMT) of current time
     */
    public abstract Timestamp getCurrentGmtTimestamp(Connection conn) throws SQLException;

    /**
     * Locks the table in the exclusive mode for writing.
     * @param conn the connection to use
     * @throws SQLException
     */
    public abstract void lockTable(Connection conn, String tableName) throws SQLException;

    /**
     * Locks the table in the exclusive mode for writing.
     * If unsuccessful, the attempt to lock is repeated with the given number of trials
     * (and a pause of 1 second between them)
     * If it fails, a SQLException is thrown
     * @param conn the connection to use
     * @param tableName - the table to be locked
     * @param trialsNumber - the number of trials before throwing an exception
     * @param ignoreIfFailed - pass "true" if the method should ignore an exception thrown after 
     * the "trialsNumber" unsuccessful attempts (for instance, for the locking to be "best effort")
     * @throws SQLException
     */
    public abstract void lockTableTryMultipleTimes(Connection conn, String tableName, 
            int trialsNumber, boolean ignoreIfFailed) throws SQLException;

    /**
     * Locks the table in the share mode.
     * 
     * @param conn the connection to use
     * @throws SQLException
     */
    public abstract void lockTableShared(Connection conn, String tableName) throws SQLException;

    /**
     * Checks if a table with the specified schema and table name exists.
     * @param tableName - Fully qualified table name including schema name.
     * @param connection The connection to be used
     * @return true if table with the specified schema and table name exists.
     * @exception SQLException Thrown for DB access error.
     */
    public abstract boolean checkTableExistence(String tableName, Connection connection) throws SQLException;

    /**
     * Alter table locking to either the whole table or rows.
     * @param tableName - Fully qualified table name including schema.
     * @param isTableLock - true : lock the whole table, false : lock rows only
     * @exception SQLException Thrown for DB access error.
     */
    public abstract void alterLockSizeTable(String tableName, boolean isTableLock) throws SQLException;

    /**
     * Make a volatile table.
     * @param tableName - Fully qualified table name including schema.
     * @exception SQLException Thrown for DB access error.
     */
    public abstract void makeVolatileTable(String tableName) throws SQLException;

    /**
     * Make a volatile table.
     * @param tableName - Fully qualified table name including schema.
     * @param conn The connection to be used
     * @exception SQLException Thrown for DB access error.
     */
    public abstract void makeVolatileTable(String tableName, Connection conn) throws SQLException;

    /*
     * Database dependant methods
     */

    /**
     * Return the current timestamp expression used by the database
     * @return the current timestamp expression
     */
    public abstract String printCurrentTimestamp();

    /**
     * Return the "DUMMY TABLE" string used by the database (DB2)
     * @return "sysibm.sysdummy1"
     */
    public abstract String printDummyTable();

    /**
     * Return a representation of a unique sequence used for the database (DB2)
     * @param sequenceName the name of the sequence to print
     * @return "NEXTVAL FOR sequenceName"
     */
    public abstract String printSequence(String sequenceName);

    /**
     * Executes a batch update and logs the number of affected rows
     * @param statement the batch statement
     * @throws SQLException
     */
    public abstract void sendBatchUpdate(PreparedStatement statement) throws SQLException;

}
