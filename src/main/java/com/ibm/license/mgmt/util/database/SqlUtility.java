package com.ibm.license.mgmt.util.database;

import com.ibm.license.mgmt.util.copyright.Copyright;
import com.ibm.license.mgmt.util.exceptions.LmtException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * Utility to facilitate SQL queries composition.
 */
public class SqlUtility {
    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    /** Class name for LT. */
    private static final String CLASSNAME = SqlUtility.class.getName();

    /** SQL state returned when a statement has no rows to return. */
    private static final String JDBC_NO_ROWS_SQL_STATE_ERROR_CODE = "02000";

    /** SQL state. */
    private static final String JDBC_BL_POOLER_EMPTY = "POOLER_EMPTY";

    /** SQL state. */
    private static final String JDBC_BL_POOLER_FULL = "POOLER_FULL";

    /** SQL state. */
    private static final String JDBC_SQL_STATE_UNIQUE_ERROR = "70001";

    /** SQL state. */
    private static final String JDBC_SQL_STATE_CONNECTION_LOST = "40003";

    /** SQL state. */
    private static final String JDBC_SQL_STATE_CANCELED_BY_INTR = "57014";

    //Traces the SQL exception
    public static void traceSQLException(SQLException sqle, String message){
    	//The SQLException is traced for debug reasons
			if(sqle != null){
					// Puts the caller's text, driver message, error code and SQL state on separate
					// lines. The exception is passed along so its stack trace is logged too. A
					// null exception logs nothing.
					String msg = new StringBuilder()
						.append( "SQLException -> Message       : ").append( message).append( "\n")
						.append( "             -> SQL Message   : ").append( sqle.getLocalizedMessage()).append( "\n")
						.append( "             -> SQL ErrorCode : ").append( sqle.getErrorCode()).append( "\n")
						.append( "             -> SQL State     : ").append( sqle.getSQLState()).append( "\n").toString();
					LT.error( msg, sqle);
			}
    }
    
    /**
     * Translates a SQLException in a SlmException.
     * 
     * @param e
     *            base exception.
     * @return SlmException
     */
	public static SlmException sqlToSlmException(SQLException e) {
		SQLException ne;
		// Tracing runs before any field is read. Because the next line reads the SQL state, e must
		// not be null.
		traceSQLException( e, "mainException");
		String sqlState = e.getSQLState(); // preparing variables
		int errorCode = e.getErrorCode();
		// conversion switch
		switch (errorCode) {
		// With error code 0 only the SQL state picks the message. A state that matches none of the
		// checks falls through to the generic CODDB2001E below.
		case 0:
			// a missing SQL state is reported like a full pooler
			if (sqlState == null || sqlState.equals(JDBC_BL_POOLER_FULL)) {
				return new SlmException("CODIF6006E", e);
			}
			if (sqlState.equals(JDBC_BL_POOLER_EMPTY)) {
				return new SlmException("CODIF2805E", e);
			}
			if (sqlState.equals(JDBC_NO_ROWS_SQL_STATE_ERROR_CODE)) {
				return new SlmException("CODDB2002E", e);
			}
			if (sqlState.equals(JDBC_SQL_STATE_UNIQUE_ERROR)){
				return new SlmException("CODDB2003E", e);
			}
			break;
		// -30081, -1224 and -4499 all map to CODIF6007E, as does -99999 with state 40003.
		case -30081:
			return new SlmException("CODIF6007E", e);
		case -1224:
			return new SlmException("CODIF6007E", e);
		// -1476 maps like -911 only when its message text contains "-911". Otherwise it gets the
		// generic message.
		case -1476:
			if (e.getMessage() != null && e.getMessage().contains("-911")) {
				return new SlmException("CODDB3021E", e);
			}
			break;
		case -911:
			return new SlmException("CODDB3021E", e);
		// Maps to the same code as SQL state 70001 under error code 0.
		case -803:
			return new SlmException("CODDB2003E", e);
		case -952:
			if (sqlState != null) {
				if (sqlState.equals(JDBC_SQL_STATE_CANCELED_BY_INTR)) {
					return new SlmException("CODDB2009E", e);
				}
			}
			break;
		case -302:
			return new SlmException("CODDB3018E", e);
		// The result comes from the chained exception, not this one. Recursion goes one level per
		// chained -4229 and stops when the chain ends.
		case -4229:
			ne = e.getNextException();
			if (ne != null) {
				return sqlToSlmException(ne);
			} 
			break;
		// The lost-connection state is checked before the chain is followed. If no chained
		// exception exists, the generic message is used.
		case -99999:
			if (sqlState != null) {
				if (sqlState.equals(JDBC_SQL_STATE_CONNECTION_LOST)) {
					return new SlmException("CODIF6007E", e);
				}
			}
			ne = e.getNextException();
			if (ne != null) {
				return sqlToSlmException(ne);
			}
			break;
		case -4499:
			return new SlmException("CODIF6007E", e);
		default:
			break;
		}
		// Generic fallback, carrying the driver message and the numeric code as parameters. For
		// example, error code -204 gives parameters {message, -204}.
		Object[] msgParams = { e.getMessage(), new Integer(e.getErrorCode()) };
		return new SlmException("CODDB2001E", msgParams, e);
	}

    /**
     * Translates a SQLException in a LmtException.
     * 
     * @param e
     *            base exception.
     * @return LmtException
     */
	public static LmtException sqlToLmtException(SQLException e) {
		// Mirrors sqlToSlmException, but has no -4229 or -4499 case. Those codes end in CODDB2001E
		// here.
		SQLException ne;
		traceSQLException( e, "mainException");
		String sqlState = e.getSQLState(); // preparing variables
		int errorCode = e.getErrorCode();
		// conversion switch
		switch (errorCode) {
		case 0:
			// a missing SQL state is reported like a full pooler
			if (sqlState == null || sqlState.equals(JDBC_BL_POOLER_FULL)) {
				return new LmtException("CODIF6006E", e);
			}
			if (sqlState.equals(JDBC_BL_POOLER_EMPTY)) {
				return new LmtException("CODIF2805E", e);
			}
			if (sqlState.equals(JDBC_NO_ROWS_SQL_STATE_ERROR_CODE)) {
				return new LmtException("CODDB2002E", e);
			}
			if (sqlState.equals(JDBC_SQL_STATE_UNIQUE_ERROR)){
				return new LmtException("CODDB2003E", e);
			}
			break;
		case -30081:
			return new LmtException("CODIF6007E", e);
		case -1224:
			return new LmtException("CODIF6007E", e);
		case -1476:
			if (e.getMessage() != null && e.getMessage().contains("-911")) {
				return new LmtException("CODDB3021E", e);
			}
			break;
		case -911:
			return new LmtException("CODDB3021E", e);
		case -803:
			return new LmtException("CODDB2003E", e);
		case -952:
			if (sqlState != null) {
				if (sqlState.equals(JDBC_SQL_STATE_CANCELED_BY_INTR)) {
					return new LmtException("CODDB2009E", e);
				}
			}
			break;
		case -302:
			return new LmtException("CODDB3018E", e);
		case -99999:
			if (sqlState != null) {
				if (sqlState.equals(JDBC_SQL_STATE_CONNECTION_LOST)) {
					return new LmtException("CODIF6007E", e);
				}
			}
			ne = e.getNextException();
			if (ne != null) {
				return sqlToLmtException(ne);
			}
			break;
		default:
			break;
		}
		Object[] msgParams = { e.getMessage(), new Integer(e.getErrorCode()) };
		return new LmtException("CODDB2001E", msgParams, e);
	}

    // SqlQuery contains the strings for a Select statement
    public static class SqlQuery {
        /**
         * Holds the clauses of one SELECT. toString emits them in the order WITH, SELECT, FROM,
         * WHERE, GROUP BY, HAVING, ORDER BY.
         */
        private String selectedFields = null;

        private String tables = null;

        private StringBuffer whereCondition = null;

        private String groupBy = null;

        private String orderBy = null;

        private String withTable = null;

        private String having = null;

        public SqlQuery() {
            // The buffer is never null, so toString can test its length and DBUtility.appendWhere
            // can extend it in place.
            whereCondition = new StringBuffer(); /*
                                                     * specific where management!
                                                     */
        }

        public SqlQuery(String selectedFields, String tables,
                String whereCondition) {
            this();
            this.selectedFields = selectedFields;
            this.tables = tables;
            // A null condition leaves the buffer empty, so no WHERE clause is printed.
            if (whereCondition != null) {
                this.whereCondition.append(whereCondition);
            }
        }

        public SqlQuery(String selectedFields, String tables,
                String whereCondition, String groupBy, String orderBy) {
            this(selectedFields, tables, whereCondition);
            this.groupBy = groupBy;
            this.orderBy = orderBy;
        }

        /**
         * adds a table or a join to the list of tables
         * @param table name
         */
        public void addTable(String table){
            if ( tables == null){
                tables =  table;
            }
            else{
                // Whole names are compared: with tables "A_ITEMS", adding "ITEMS" adds it.
                if(Pattern.compile("(^|[\\s,])" + Pattern.quote(table.trim()) + "($|[\\s,])").matcher(tables).find()){
                    // OK the table is already considered;
                }else{
                    // Fragments containing JOIN already start with their own keyword, so no comma
                    // is put before them.
                    if(table.indexOf("JOIN") == -1){
                        tables = tables 
                            + ","
                            + table;
                    }else{
                        tables = tables 
                            + table;
                    }
                }
            }
        }
        
        /**
         * adds the first join to the list of tables
         * @param table name
         * @param onCondition
         */
        public void innerJoinTable(String table, String onCondition){
            // When no table is set yet, only the table is recorded. When tables holds no "JOIN",
            // the table is comma-listed and onCondition goes into WHERE. Tables "A" plus ("B",
            // "A.x=B.x") gives "A,B" with WHERE "A.x=B.x". A later call still takes this path,
            // giving "A,B,C". The INNER JOIN form is used only once tables already contains
            // "JOIN".
            if ( tables == null){
                tables =  table;
            }
            else{
                if(tables.indexOf("JOIN") == -1){
                    // OK the join is not already considered;
                    addTable(table);
                    DBUtility.appendWhere(whereCondition, onCondition); // add the join condition to the "where" condition 
                    
                }else{
                    /* join translation :
                        FROM table A JOIN table B  JOIN table C JOIN table D
                        Translated as .. JOIN table B ON A.x = B.x JOIN table C ON B.x = C.x JOIN table D ON C.x = D.x
                    */
                    addTable(" INNER JOIN "+table+" ON "+onCondition);
                }
            }
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            // A null selectedFields or tables is printed as the text "null".
            StringBuffer sBuffer = new StringBuffer();
            if ( null != withTable) {
                sBuffer.append("WITH " + withTable + " ");
            }
            sBuffer.append("SELECT " + selectedFields);
            sBuffer.append(" FROM " + tables);
            if (whereCondition.length() > 0) {
                sBuffer.append(" WHERE " + whereCondition);
            }
            if (groupBy != null) {
                sBuffer.append(" GROUP BY " + groupBy);
            }
            if (having != null) {
                sBuffer.append(" HAVING " + having);
            }
            if (orderBy != null) {
                sBuffer.append(" ORDER BY " + orderBy);
            }
            return sBuffer.toString();
        }

        /**
         * @return the selectedFields
         */
        public String getSelectedFields() {
            return selectedFields;
        }

        /**
         * @return the tables
         */
        public String getTables() {
            return tables;
        }

        /**
         * @return the whereCondition
         */
        public StringBuffer getWhereCondition() {
            // Returns the live buffer; appending through it changes the query.
            return whereCondition;
        }

        /**
         * @return the groupBy
         */
        public String getGroupBy() {
            return groupBy;
        }

        /**
         * @return the having
         */
        public String getHaving() {
            return having;
        }

        /**
         * @return the orderBy
         */
        public String getOrderBy() {
            return orderBy;
        }
        
        /**
         * @return the withTable
         */
        public String getWithTable() {
            return withTable;
        }

        /**
         * @param selectedFields
         *            the selectedFields to set
         */
        public void setSelectedFields(String selectedFields) {
            this.selectedFields = selectedFields;
        }

        /**
         * @param tables
         *            the tables to set
         */
        public void setTables(String tables) {
            this.tables = tables;
        }

        /**
         * @param groupBy
         *            the groupBy to set
         */
        public void setGroupBy(String groupBy) {
            this.groupBy = groupBy;
        }

        /**
         * @param having
         *            the having to set
         */
        public void setHaving(String having) {
            this.having = having;
        }

        /**
         * @param orderBy
         *            the orderBy to set
         */
        public void setOrderBy(String orderBy) {
            this.orderBy = orderBy;
        }
        
        /**
         * @param withTable
         *            the withTable to set
         */
        public void setWithTable(String withTable) {
            this.withTable = withTable;
        }
    }
}
