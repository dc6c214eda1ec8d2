package com.ibm.license.mgmt.util.database;

import com.ibm.license.mgmt.util.copyright.Copyright;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;

/**
 * DB2 specific implementation of the database utilities.
 */
public class DB2Utility implements IDBUtility {

    /**
     * The Copyright message.
     */
    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * The name of the current class.
     */
    private static final String CLASSNAME = DB2Utility.class.getName();
    
    /**
     * Error code meaning that a column in the insert statement was not found in the 'target' table
     * (Happens if the schema of the table is different from the currently expected)
     */
    private static final String JDBC_SQL_STATE_COLUMN_NOT_FOUND_1 = "S0022";
    
    /**
     * Another SQLSTATE for the same missing-column condition. Which one is reported depends on the
     * driver.
     */
    private static final String JDBC_SQL_STATE_COLUMN_NOT_FOUND_2 = "42703";

    /**
     * An error code meaning that there are no rows that satisfy the request for an update
     */
    private static final String JDBC_NO_ROWS_SQL_STATE_ERROR_CODE = "02000";

    /**
     * The single DB2Utility instance
     */
    private static DB2Utility singleTon = new DB2Utility();

    /**
     * The only instance is the static one handed out by getInstance(). DB2Utility.close is public
     * and static, so it needs no instance.
     */
    private DB2Utility() {
    }

    /**
     * Return the singleton instance
     * 
     * @return the DB2Utility instance
     */
    protected static DB2Utility getInstance() {
        return singleTon;
    }

    /**
     * The close helpers ignore null and swallow SQLException, so cleanup in a finally block never
     * replaces the exception that is already propagating.
     */
    public static void close(Statement stmt) {

        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) { // do nothing
            }
        }
    }

    public static void close(ResultSet rs) {

        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) { // do nothing
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.license.mgmt.util.database.IDBUtility#lockTable(java.sql.Connection, java.lang.String)
     */
    public void lockTable(Connection conn, String tableName) throws SQLException {

        // The table name is spliced in unquoted and may be schema-qualified. The lock is held
        // until the transaction on conn ends.
        DBUtility.executeStatement(conn, "LOCK TABLE " + tableName + " IN EXCLUSIVE MODE");

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.license.mgmt.util.database.IDBUtility#lockTableTryMultipleTimes(java.sql.Connection, java.lang.String, int, boolean)
     */
    public final void lockTableTryMultipleTimes(Connection conn, String tableName, 
                            int trialsNumber, boolean ignoreIfFailed) throws SQLException {
        // Retries the exclusive lock, pausing 1 second between tries. For example, trialsNumber =
        // 3 gives at most 3 attempts and 2 pauses. A value of 1 or less still gives exactly one
        // attempt.
        final String METHOD = "lockTableTryMultipleTimes(Connection,String,int,boolean)";

        int currentTryNumber = 0;
        boolean success = false;
        
        while (!success) {
            currentTryNumber++;
            try {
                DBUtility.executeStatement(conn, "LOCK TABLE " + tableName + " IN EXCLUSIVE MODE");
                success = true;
            } catch(SQLException e) {
                // Retry only while attempts remain. Each failed attempt except the last is logged.
                if (trialsNumber > currentTryNumber) {
                    LT.error(CLASSNAME, METHOD,
                        "Attempt to lock the table " + tableName
                            + " failed at the " + currentTryNumber + ". time");
                    // Pause before attempting to lock the table again
                    try {
                        // An interrupt during the pause is swallowed, and the next attempt follows
                        // at once.
                        Thread.sleep(1000);
                    } catch(Exception ee) {
                        // nothing to do...
                    }
                } else {
                    // Best-effort mode: the last SQLException is dropped without logging, and the
                    // caller carries on without the lock.
                    if (ignoreIfFailed) {
                        success = true;
                    } else {
                        throw e;
                    }
                }
            }
        }
                
    }
    
    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.util.database.IDBUtility#lockTableShared(java.sql.Connection, 
     * java.lang.String)
     */
    final public void lockTableShared(final Connection conn, final String tableName) 
        throws SQLException {
        // Share mode lets others read the table but blocks their writes until this transaction
        // ends.
        DBUtility.executeStatement(conn, "LOCK TABLE " + tableName + " IN SHARE MODE");
    }
    
    /**
     * Utility method for checking whether or not records with given <code>id</code> exists
     * in the database table with given <code>tableName</code>.
     * @param tableName - The table name
     * @param id - The identifier
     * @return <code>true</code>, if at least one record exists, <code>false</code> otherwise
     * @throws SQLException Thrown on database access failure  
     */
    public boolean checkIfRecordsExists(String tableName, Long id) throws SQLException {
        // Runs on the current transaction's connection and assumes it is a DB2Transaction. It
        // neither commits nor closes that connection.
        final String METHOD = "checkIfRecordsExists(String,Connection)";
        LT.debug(CLASSNAME, METHOD + " Enter: tableName=" + tableName + " id:" + id);

        boolean result = false;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
        Connection connection = null;

        // Only the table name is put into the text through printString. The id is bound as a
        // parameter.
        final String sqlCheck = "SELECT id FROM " + DBUtility.printString(tableName) + " WHERE id = ?";

        try {
            connection = ((DB2Transaction) tx_mgr.getTransaction()).getConnection();
            stmt = connection.prepareStatement( sqlCheck);
            DBUtility.setLong(stmt, 1, id);
            rs = stmt.executeQuery();
            // Only the first row is looked at. Any number of matches gives true.
            result = rs.next();
        } catch (SQLException sqle) {
            LT.error(CLASSNAME, METHOD + " - Unable to check whether record with id " + id + " exists in table "
                    + tableName, sqle);
            throw sqle;
        } finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
            
        }
        return result;
    }

    /**
     * Uses the caller's connection and does not commit. The name must contain a dot. Unquoted
     * identifiers are stored upper-case in syscat.tables, so both parts are upper-cased with
     * Locale.US, which keeps locale-specific case rules out. For example, " app.users " gives APP
     * and USERS.
     */
    public final boolean checkTableExistence(String tableName, Connection connection) throws SQLException {
        final String METHOD = "checkTableExistence(String,Connection)";
        LT.enter(CLASSNAME, METHOD + " tableName=" + tableName);
        
        // Get the table schema and name from the fully qualified table name.
        tableName = tableName.trim();
        // The name is split at the first dot, so "a.b.c" gives schema A and table B.C. With no
        // dot, indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
        int dotIndex = tableName.indexOf('.');
        String tabSchema = tableName.substring(0, dotIndex);
        // Sets the table schema, in upper-case relative to specified locale.
        tabSchema = (tabSchema == null ? null : tabSchema.toUpperCase(Locale.US));
        String tabName = tableName.substring(dotIndex + 1);
        // Sets the table name, in upper-case relative to specified locale.
        tabName = (tabName == null ? null : tabName.toUpperCase(Locale.US));
        
        String sqlCheckTable =  new StringBuilder()
            .append("SELECT tabname FROM syscat.tables WHERE ")
            .append("tabschema = '").append(DBUtility.printString(tabSchema)).append("' ")
            .append(" AND tabName = '").append(DBUtility.printString(tabName)).append("'")
            .toString();
        LT.debug(CLASSNAME, METHOD, sqlCheckTable);

        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sqlCheckTable);
            return rs.next();

        } catch (SQLException sqle) {
            LT.error(CLASSNAME, METHOD + " - Unable to check Table Existence", sqle);
            throw sqle;
        } finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
        }
    }

    /**
     * Checks if a table with the specified schema and table name exists.
     * @param tableName - Fully qualified table name including schema.
     * @return true if table with the specified schema and table name exists.
     * @exception SQLException Thrown for DB access error.
     */
    public boolean checkTableExistence(String tableName) throws SQLException {
        // Unlike the two-argument form, the name is not trimmed, and upper-casing uses the default
        // locale.
        final String METHOD = "checkTableExistence(String tableName)";
        LT.enter(CLASSNAME, METHOD + " tableName=" + tableName);

        // Get the table schema and name from the fully qualified table name.
        int dotIndex = tableName.indexOf('.');
        // Get the table schema.
        String tabSchema = tableName.substring(0, dotIndex).toUpperCase();
        // Get the table name.
        String tabName = tableName.substring(dotIndex + 1).toUpperCase();
        
        String sqlCheckTable =  new StringBuilder()
            .append("SELECT tabname FROM syscat.tables WHERE ")
            .append("tabschema = '").append(DBUtility.printString(tabSchema)).append("' ")
            .append(" AND tabName = '").append(DBUtility.printString(tabName)).append("'")
            .toString();
        LT.debug(CLASSNAME, METHOD, sqlCheckTable);

        ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
        Connection connection = null;
        ITransaction tx = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        // Any current transaction is suspended so the query runs in its own transaction. The
        // commit or rollback here then never touches the caller's work. The finally block resumes
        // the caller's transaction on every path.
        if (tx_mgr.getTransaction() != null) {
            tx = tx_mgr.suspend();
        }

        try {
            tx_mgr.begin();
            connection = ((DB2Transaction) tx_mgr.getTransaction()).getConnection();
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sqlCheckTable);
            boolean existsTable = rs.next();
            tx_mgr.commit();
            
            return existsTable;
        } catch (SQLException sqle) {
            tx_mgr.rollback();
            throw sqle;
        } catch (TransactionException te) {
            tx_mgr.rollback();
            // Only the message is carried over. The TransactionException is not attached as the
            // cause.
            throw new SQLException(te.getMessage());
        } finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
            // The private transaction is ended before the suspended one is resumed.
            tx_mgr.end();
            
            if (tx != null) {
                tx_mgr.resume(tx);
            }
        }
    }

    /**
     * Alter table locking to either the whole table or rows.
     * @param tableName - Fully qualified table name including schema.
     * @param isTableLock - true : lock the whole table,
     * false : lock rows only
     * @exception SQLException Thrown for DB access error.
     */
    public void alterLockSizeTable(String tableName, boolean isTableLock) throws SQLException {
        final String METHOD = "alterLockSizeTable(String,boolean)";
        LT.enter(CLASSNAME, METHOD + " tableName=" + tableName + ", isTableLock=" + isTableLock);
        ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
        // This yields " TABLE " or " ROW ". The extra spaces are harmless in the SQL.
        String lockType = (isTableLock) ? " TABLE " : " ROW ";
        Connection connection = null;
        ITransaction tx = null;
        Statement stmt = null;
        
        if (tx_mgr.getTransaction() != null) {
            tx = tx_mgr.suspend();
        }

        try {
            tx_mgr.begin();
            connection = ((DB2Transaction) tx_mgr.getTransaction()).getConnection();
            stmt = connection.createStatement();
            // This DDL is committed in its own transaction, so it takes effect whether the caller
            // later commits or rolls back.
            stmt.executeUpdate("ALTER TABLE " + tableName + " LOCKSIZE " + lockType);
            tx_mgr.commit();
            LT.exit(CLASSNAME, METHOD + " table locked default applied");
        } catch (SQLException sqle) {
            LT.error(CLASSNAME, METHOD + " - Unable to alterLockSizeTable table "
                    + tableName, sqle);
            tx_mgr.rollback();
            throw sqle;
        } catch (TransactionException te) {
            tx_mgr.rollback();
            throw new SQLException(te.getMessage());
        } finally {
            DBUtility.close(stmt);
            tx_mgr.end();
            if (tx != null) {
                tx_mgr.resume(tx);
            }
        }
    }

    /**
     * Make a volatile table (ALTER TABLE ... VOLATILE CARDINALITY) in a separate transaction.
     * @param tableName - Fully qualified table name including schema.
     * @exception SQLException Thrown for DB access error.
     */
    public void makeVolatileTable(String tableName) throws SQLException {
        final String METHOD = "makeVolatileTable(String)";
        LT.enter(CLASSNAME, METHOD + " tableName=" + tableName);
        ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
        Connection connection = null;
        ITransaction tx = null;
        Statement stmt = null;
        
        if (tx_mgr.getTransaction() != null) {
            tx = tx_mgr.suspend();
        }

        try {
            tx_mgr.begin();
            connection = ((DB2Transaction) tx_mgr.getTransaction()).getConnection();
            // The work is delegated to the connection variant. The commit below belongs to the
            // private transaction.
            makeVolatileTable(tableName, connection);
            tx_mgr.commit();
            LT.exit(CLASSNAME, METHOD);
        } catch (SQLException sqle) {
            LT.error(CLASSNAME, METHOD +
                " - Unable to make volatile table " + tableName, sqle);
            tx_mgr.rollback();
            throw sqle;
        } catch (TransactionException te) {
            tx_mgr.rollback();
            throw new SQLException(te.getMessage());
        } finally {
            DBUtility.close(stmt);
            tx_mgr.end();
            if (tx != null) {
                tx_mgr.resume(tx);
            }
        }
    }

    /**
     * Make a volatile table (ALTER TABLE ... VOLATILE CARDINALITY).
     * @param tableName - Fully qualified table name including schema.
     * @param conn The connection to be used
     * @exception SQLException Thrown for DB access error.
     */
    public void makeVolatileTable(String tableName, Connection conn) throws SQLException {
        final String METHOD = "makeVolatileTable(String,Connection)";
        LT.enter(CLASSNAME, METHOD + " tableName=" + tableName);
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            stmt.executeUpdate("ALTER TABLE " + tableName + " VOLATILE CARDINALITY");
            LT.exit(CLASSNAME, METHOD);
        } catch (SQLException sqle) {
            LT.error(CLASSNAME, METHOD +
                " - Unable to make volatile table " + tableName, sqle);
            throw sqle;
        } finally {
            DBUtility.close(stmt);
       }
    }
    
    /**
     * Formats the date as a quoted SQL string, followed by a space.
     * 
     * @param date
     *            A date to format for a where clause in an sql statement.
     * 
     * @return an SQL string A String in the format required by the database.
     */
    public static String printGmtDate(Date date) {
        // The trailing space lets callers append the next SQL keyword directly after the literal.
        return "'" + DBUtility.formatDate(date) + "' ";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.license.mgmt.util.database.IDBUtility#printCurrentTimestamp()
     */
    public final String printCurrentTimestamp() {
        // In DB2, CURRENT TIMEZONE is the server's offset from UTC. Subtracting it turns local
        // time into UTC.
        return "CURRENT TIMESTAMP - CURRENT TIMEZONE";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.license.mgmt.util.database.IDBUtility#printDummyTable()
     */
    public final String printDummyTable() {
        // This DB2 catalog table has exactly one row, so selecting an expression from it returns a
        // single value.
        return "sysibm.sysdummy1";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.license.mgmt.util.database.IDBUtility#printSequence(java.lang.String)
     */
    public final String printSequence(String sequenceName) {
        // The sequence name is inserted as is, with no quoting or case change.
        return "NEXTVAL FOR " + sequenceName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.license.mgmt.util.database.IDBUtility#printMaxTimestamp()
     */
    public final String printMaxTimestamp() {

        return printGmtDate(DBUtility.GMT_MAX_END_TIMESTAMP);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.license.mgmt.util.database.IDBUtility#printMinTimestamp()
     */
    public final String printMinTimestamp() {
        return printGmtDate(DBUtility.GMT_MIN_END_TIMESTAMP);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.license.mgmt.util.database.IDBUtility#sendBatchUpdate(java.sql.PreparedStatement)
     */
    public void sendBatchUpdate(PreparedStatement statement) throws SQLException {
        int[] countedRows = null;
        try {
            countedRows = statement.executeBatch();
        } catch (BatchUpdateException bue) {
            // if the exception does not derive from a failed execution then re-throw it
            String sqlState = bue.getSQLState();
            // SQLSTATE 02000 (no rows) or 00000 counts as success. A null state or any other state
            // is rethrown.
            if (sqlState == null
                    || !(sqlState.equals(JDBC_NO_ROWS_SQL_STATE_ERROR_CODE) ||
                        sqlState.equals(DBUtility.JDBC_SQL_STATE_OK))) {
                throw bue;
            }
            LT.debug(CLASSNAME, "sendBatchUpdate", " A batch update with no modification has been performed");
            // The per-statement counts are taken from the exception so they can be logged like a
            // normal result.
            countedRows = bue.getUpdateCounts();
        }
        DBUtility.logBatchUpdate(countedRows);
    }

    /**
     * Returns a timestamp with the current time in GMT time zone.
     * @throws SQLException
     *             on database access error
     * @return a timestamp
     */
    public Timestamp getCurrentGmtTimestamp() throws SQLException {
        // Follows the same suspend, begin, end, resume pattern, so the caller's transaction is
        // left untouched.
        ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
        Connection connection = null;
        ITransaction tx = null;

        if (tx_mgr.getTransaction() != null) {
            tx = tx_mgr.suspend();
        }

        try {
            tx_mgr.begin();
            connection = ((DB2Transaction) tx_mgr.getTransaction()).getConnection();
            Timestamp tmstp = getCurrentGmtTimestamp(connection);
            connection.commit();
            return tmstp;

        } catch (SQLException sqle) {
            tx_mgr.rollback();
            throw sqle;
        } catch (TransactionException te) {
            tx_mgr.rollback();
            throw new SQLException(te.getMessage());
        } finally {
            tx_mgr.end();
            if (tx != null) {
                tx_mgr.resume(tx);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.license.mgmt.util.database.IDBUtility#getCurrentGmtTimestamp(java.sql.Connection)
     */
    public Timestamp getCurrentGmtTimestamp(Connection conn) throws SQLException {
        Timestamp timestamp = null;
        Statement statement = null;
        ResultSet result = null;
        StringBuffer query = new StringBuffer();
        query.append("SELECT ")
            .append(this.printCurrentTimestamp())
            .append(" FROM ")
            .append(this.printDummyTable());
        try {
            statement = conn.createStatement();
            result = statement.executeQuery(query.toString());
            // sysdummy1 always has one row, so the result of next() is not checked.
            result.next();

            timestamp = DBUtility.getGmtTimestamp(result, 1);

        } finally {
            DBUtility.close(result);
            DBUtility.close(statement);
        }
        return timestamp;
    }

    /**
     * Drop a table if exists.
     * @param tableName - Fully qualified table name including schema.
     * @exception SQLException Thrown for DB access error.
     */
    public void dropTable(String tableName) throws SQLException {
        final String METHOD = "dropTable(String)";
        LT.enter(CLASSNAME, METHOD + "tableName=" + tableName);
        ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
        Connection connection = null;
        ITransaction tx = null;
        Statement stmt = null;
        
        if (tx_mgr.getTransaction() != null) {
            tx = tx_mgr.suspend();
        }

        try {
            // The existence check runs before begin() and opens and ends its own transaction,
            // since none is current here. The check and the drop therefore run in separate
            // transactions.
            boolean tableExist = singleTon.checkTableExistence(tableName);
            LT.debug(CLASSNAME, METHOD, "tableExistence=" + tableExist);
            tx_mgr.begin();
            connection = ((DB2Transaction) tx_mgr.getTransaction()).getConnection();
            if (tableExist) {
                stmt = connection.createStatement();
                stmt.executeUpdate("DROP TABLE " + tableName);
            }
            // Commit runs even when nothing was dropped, so begin, commit and end stay paired.
            tx_mgr.commit();
            LT.debug(CLASSNAME, METHOD, "table " + tableName + " dropped");
            LT.exit(CLASSNAME, METHOD);
        } catch (SQLException sqle) {
            LT.error(CLASSNAME, METHOD, "Unable to drop table " + tableName);
            tx_mgr.rollback();
            throw sqle;
        } catch (TransactionException te) {
            tx_mgr.rollback();
            throw new SQLException(te.getMessage());
        } finally {
            DBUtility.close(stmt);
            tx_mgr.end();
            if (tx != null) {
                tx_mgr.resume(tx);
            }
        }

    }

    /**
     * Drop a table if exists.
     * @param tableName - Fully qualified table name including schema.
     * @param connection The connection to be used
     * @param ifCheckExistence
     * @exception SQLException Thrown for DB access error.
     */
    public void dropTable(String tableName, Connection connection, boolean ifCheckExistence)
        throws SQLException {
        // Uses the caller's connection and does not commit. With ifCheckExistence false, DROP
        // TABLE is issued unconditionally and fails if the table is absent.
        final String METHOD = "dropTable(String,Connection,boolean)";
        LT.enter(CLASSNAME, METHOD);
        LT.debug(CLASSNAME, METHOD, "tableName=" + tableName);
        Statement stmt = null;
        try {
            boolean tableExist = true;
            if (ifCheckExistence) {
                 tableExist = checkTableExistence(tableName, connection);
            }
            LT.debug(CLASSNAME, "dropTable", "tableExistence=" + tableExist);
            if (tableExist) {
                stmt = connection.createStatement();
                stmt.executeUpdate("DROP TABLE " + tableName);
            }
            LT.debug(CLASSNAME, METHOD, "table dropped");
            LT.exit(CLASSNAME, METHOD);
        } catch (SQLException sqle) {
            LT.error(METHOD, sqle);
            throw sqle;
        } finally {
            DB2Utility.close(stmt);
        }
    }
}
