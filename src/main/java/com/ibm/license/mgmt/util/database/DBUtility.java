/*
 * Provides static helpers that build SQL text fragments and move values between Java objects and
 * JDBC statements and result sets. String builders such as appendWhere and the IN and BETWEEN
 * clause methods write literal values straight into SQL. They format dates through shared UTC
 * SimpleDateFormat instances under the class lock and quote strings with printString. The get/set
 * pairs encode booleans as short 1/0, bind Java null as SQL NULL with a column type, and hand the
 * shared UTC calendar GMT_CAL to the driver so timestamps, days and times round-trip in UTC.
 * Execution helpers create, run and close statements, createTable can run DDL in a transaction of
 * its own, and every DBMS-specific operation goes through the replaceable provider.
 */
package com.ibm.license.mgmt.util.database;

import com.ibm.license.mgmt.util.copyright.Copyright;
import com.ibm.license.mgmt.util.date.TimeManager;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * System internal database SQL serialization utility class.
 * 
 * Used to build SQL statements and serialize information
 * to/from <code>ResultSet</code>s and
 * <code>PreparedStatements</code>s.
 */
public class DBUtility {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Fully qualified class name, passed as the source argument to every LT logging call in this
	 * class.
	 */
	private static final String CLASSNAME = DBUtility.class.getName();
	
	/**
	 * Every DBMS-specific method at the end of this class delegates to this object, which starts
	 * as DB2Utility.getInstance(). The field is public and not final, so assigning another
	 * IDBUtility switches all those delegated calls at once for the whole JVM.
	 */
	public static IDBUtility provider = DB2Utility.getInstance();

	/** Character for apostrophe */
	private static final char APO = '\'';

	/**
	 * Parsed in the static block through GMT_DATE_FORMAT, so it must keep the yyyy-MM-dd
	 * HH:mm:ss.SSS layout; the result becomes GMT_MAX_END_TIMESTAMP, read as a UTC instant.
	 */
	public static final String MAX_DATE_STRING = "9999-12-31 23:59:59.997";
	
	/**
	 * Also parsed by the static block; SimpleDateFormat reads the six fraction digits as one
	 * millisecond number, which is zero here, so the instant is exactly the UTC epoch.
	 */
	private static final String MIN_DATE_STRING = "1970-01-01 00:00:00.000000";
	

	/**
	 * Public pattern texts for callers; the DateFormat fields further down are built from their
	 * own literal patterns, so editing these strings does not change how this class formats or
	 * parses.
	 */
	public final static String dbDayFormat = "yyyy-MM-dd";

	/**
	 * Same layout as GMT_DATE_FORMAT and DEFAULT_DATE_FORMAT, with milliseconds.
	 */
	public final static String dbDateFormat = "yyyy-MM-dd HH:mm:ss.SSS";
	
	/**
	 * Same layout as GMT_DATE_TIME_FORMAT and DEFAULT_DATE_TIME_FORMAT, without the fraction.
	 */
	public final static String dbDateFormatWithoutMs = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Unlike the other patterns it joins day and hour with a dash, hour and minute with a dot, and
	 * has no seconds field.
	 */
	public final static String inputDateFromatNoSeconds = "yyyy-MM-dd-HH.mm";
	
	
	/**
	 * Maximum <code>dateTime</code> attribute values both in Agent and Administration databases.
	 * Represents future date which never comes.
	 * Initialized in the static block, once the GMT formats are set up.
	 */
	public static final Timestamp GMT_MAX_END_TIMESTAMP;

	/**
	 * Minimum <code>dateTime</code> attribute values both in Agent and Administration databases.
	 * Represents past date which never started.
	 * Initialized in the static block, once the GMT formats are set up.
	 */
	public static final Timestamp GMT_MIN_END_TIMESTAMP;

	/**
	 * SQLState that forceNextResultSet puts on the exception it throws when no row is left, so
	 * callers can tell an exhausted result apart from other driver errors by getSQLState.
	 */
	protected static final String JDBC_NO_ROWS_SQL_STATE_ERROR_CODE = "02000";


	protected static final String JDBC_SQL_STATE_OK = "00000";
	
	/**
	 * Either this state or JDBC_SQL_STATE_COLUMN_NOT_FOUND_2 makes findOptColumnIndex return null
	 * rather than rethrow; any other state is treated as a real failure.
	 */
	protected static final String JDBC_SQL_STATE_COLUMN_NOT_FOUND_1 = "S0022";

	protected static final String JDBC_SQL_STATE_COLUMN_NOT_FOUND_2 = "42703";
	

	/**
	 * Append a where condition to a buffer.
	 * 
	 * @param whereCondition -
	 *            a <code>SQL string buffer</code>
	 * @param toAppend -
	 *            a <code>SQL string</code> to append
	 * @return - a <code>SQL string buffer</code>
	 */
	public static final StringBuffer appendWhere(
			StringBuffer whereCondition,	String toAppend) {

		// A null or empty fragment leaves the buffer untouched, so callers may pass optional
		// conditions without testing them first.
		if ((toAppend == null) || (toAppend.length() <= 0)) return whereCondition;

		// In the regex, Pattern.quote makes characters such as parentheses, dots, '?' or '*' in
		// the SQL fragment match literally instead of acting as regex syntax.
		if (whereCondition.length() != 0) {
			// whole conditions are compared: with "a = 10", "a = 1" is appended
			if (!Pattern.compile("(^| AND )" + Pattern.quote(toAppend) + "( AND |$)").matcher(whereCondition).find()) {
				// Example: buffer "a = 10" plus "b IN (1)" gives "a = 10 AND b IN (1)"; appending
				// "a = 10" again finds a whole-condition match and leaves the buffer as it was.
				whereCondition.append(" AND ").append(toAppend);
			}
		} else {
			// The first condition goes in with no leading AND, so the buffer can later be placed
			// directly after WHERE.
			whereCondition.append(toAppend);
		}

		// The caller's buffer is mutated and returned, so the return value may be ignored or
		// chained.
		return whereCondition;

	}

	/**
	 * Build an in clause [ "in(IDs)" ] from a collection of IDs,
	 * each of them quoted.
	 * 
	 * @param ids
	 *            - <code>Collection</code> of IDs
	 * @return - a IN clause as string
	 * @see #buildInClauseNums(Collection, Number)
	 */
	public static final String buildInClause(Collection<?> ids) {
		// Elements are written in single quotes with their apostrophes doubled by printString; no
		// default is passed, so an empty collection gives an IN list holding only spaces.
		return innerBuildInClause(ids, true, null);
	}

	/**
	 * Concatenate "in(IDs)" of all <code>Number</code>s in a
	 * <code>Collection</code>.
	 * 
	 * @param ids
	 *            - <code>Collection</code> of <code>Number</code>s
	 * @param defaultValue -
	 *            If <code>ids</code> is empty, this number
	 *            <code>String</code> will be in the IN condition.
	 * @return - a IN clause as a string.
	 * @see #buildInClause(Collection)
	 */
	public static final String buildInClauseNums(Collection<? extends Number> ids,
			Number defaultValue) {
		// Numbers are written bare from toString. defaultValue, for example -1, is written only
		// when ids is empty and gives the list one value.
		return innerBuildInClause(ids, false, defaultValue);
	}

	/**
	 * Generate an in clause from a <code>Collection</code>.
	 * 
	 * <p>Elements appear in the iteration order of the collection.</p>
	 * 
	 * @param elements - backing <code>Collection</code>
	 * @param useQuotes - should the elements be written in quotes?
	 * @param defaultValue - written when the collection is empty, if not null
	 * @return IN clause as a string.
	 */
	private static final String innerBuildInClause(Collection<?> elements,
			boolean useQuotes, Object defaultValue) {
		// A local StringBuilder is enough because the text never leaves the method until toString.
		StringBuilder sql = new StringBuilder();

		int i = 0;
		// size is read once so the loop knows which element is last and skips its trailing
		// separator; the collection is expected to stay unchanged while it is iterated.
		int size = elements .size();
		// Example with useQuotes: ["a", "b"] yields " IN( 'a', 'b' )"; without quotes [3, 4]
		// yields " IN( 3, 4 )". This spacing differs from the array overloads, which write " IN
		// (".
		String quote = useQuotes ? "'" : "";

		sql.append(" IN( ");
		for (Object id : elements) {
			// Only quoted output goes through printString; unquoted values are inserted exactly as
			// toString returns them. A null element throws NullPointerException at toString.
			String value = useQuotes ? printString(id.toString()) : id.toString();
			sql.append(quote + value + quote);
			i++;
			// i counts written elements; a comma and space follow every element except the
			// size-th.
			if (i < size) {
				sql.append(", ");
			}
		}
		
		// The default is used only for an empty collection; with a null default the result is "
		// IN(  )".
		if (elements.isEmpty() && defaultValue != null) {
			String value = useQuotes ? printString(defaultValue.toString()) : defaultValue.toString();
			sql.append(quote + value + quote);
		}
		sql.append(" )");
		return sql.toString();
	}

	
	/**
	 * Build the 'in' part of a SQL statement from an array of ids.
	 * 
	 * @param ids -
	 *            the array of ids to build the 'in' part
	 * @return the 'in' part of the sql statement. If ids array was null,
	 *         will return null.
	 */
	public static final String buildInClause(long[] ids) {
		// null gives null rather than a clause, so a caller appending it must test for null first.
		if (ids == null) return null;

		// An empty array gives a one-value list containing -1, so the SQL keeps a value inside the
		// parentheses; it matches only rows whose column holds -1.
		if (ids.length == 0) return " IN (-1)";

		StringBuffer inStatement = new StringBuffer();
		inStatement.append(" IN (");
		int i = 0;
		// The loop writes all elements but the last, each followed by a comma, and the last one
		// closes the list. For example {4, 7} gives " IN (4,7)"; for {9} the loop body never runs
		// and the result is " IN (9)".
		for (; i < ids.length - 1; i++) {
			inStatement.append(ids[i]).append(",");
		}
		inStatement.append(ids[i]).append(")");

		return inStatement.toString();
	}
	
	/**
	 * Build the 'NOT IN' part of a SQL statement from an array of ids.
	 * 
	 * @param ids
	 *            - the array of ids to build the 'NOT in' part
	 * @return the 'NOT in' part of the SQL statement. If ids array was null,
	 *         will return null.
	 */
	public static final String buildNotInClause(long[] ids) {
		// Returns null for a null array, in the same way as buildInClause(long[]).
		if (ids == null) return null;

		// For an empty array the -1 placeholder excludes only rows whose column is -1 and keeps
		// every other row.
		if (ids.length == 0) return " NOT IN (-1)";

		StringBuffer inStatement = new StringBuffer();
		inStatement.append(" NOT IN (");
		int i = 0;
		// Same comma scheme as buildInClause(long[]); for example {1, 2, 3} gives " NOT IN
		// (1,2,3)".
		for (; i < ids.length - 1; i++) {
			inStatement.append(ids[i]).append(",");
		}
		inStatement.append(ids[i]).append(")");
		return inStatement.toString();
	}

	/**
	 * Build the 'in' part of a SQL statement from an array of <code>Number</code>s.
	 * 
	 * @param numbers
	 *            - the array of <code>Number</code>s
	 * @return the 'in' part of the SQL statement. If <code>numbers</code> 
	 * array was null, will return null.
	 */
	public static final String buildInClause(Number[] numbers) {
		// A Long[] argument also lands here, as in buildUsageAgentClause, because a Long[] is a
		// Number[]. Each element's toString is written, so a null element throws
		// NullPointerException.
		if (numbers == null) return null;
		if (numbers.length == 0) return " IN (-1)";
		StringBuffer inStatement = new StringBuffer();
		inStatement.append(" IN (");
		int i = 0;
		for (; i < numbers.length - 1; i++) {
			// All but the last number are followed by a comma; for example {5L, 6L} gives " IN
			// (5,6)".
			inStatement.append(numbers[i].toString()).append(",");
		}
		inStatement.append(numbers[i].toString()).append(")");
		return inStatement.toString();
	}

	/**
	 * Build the 'in' part of a SQL statement from an array of ints.
	 * 
	 * @param numbers
	 *            - the array of ints
	 * @return the 'in' part of the SQL statement. If <code>numbers</code> 
	 * array was null, will return null.
	 */
	public static final String buildInClause(int[] numbers) {
		// Same shape as the long[] version: null gives null and an empty array gives " IN (-1)".
		if (numbers == null) return null;
		if (numbers.length == 0) return " IN (-1)";
		StringBuffer inStatement = new StringBuffer();
		inStatement.append(" IN (");
		int i = 0;
		for (; i < numbers.length - 1; i++) {
			// Ints are appended through StringBuffer.append(int), so no boxing happens.
			inStatement.append(numbers[i]).append(",");
		}
		inStatement.append(numbers[i]).append(")");
		return inStatement.toString();
	}
	
	
    /**
     * Build the 'in' part of a SQL statement from an array of short ints.
     * 
     * @param shorts -
     *            the array of short ints
     * @return the 'in' part of the SQL statement. If <code>shorts</code> 
     * array was null, will return null.
     */
    public static final String buildInClause(short[] shorts) {
        // Same shape as the int[] and long[] versions, for short values.
        if (shorts == null)
            return null;
        if (shorts.length == 0) 
            return " IN (-1)";
        StringBuffer inStatement = new StringBuffer();
        inStatement.append(" IN (");
        int i = 0;
        for (; i < shorts.length - 1; i++) {
            inStatement.append(shorts[i]).append(",");
        }
        inStatement.append(shorts[i]).append(")");
        return inStatement.toString();
    }

	
	/**
	 * Build an 'in' <code>String</code> from a group of <code>Strings</code>,
	 * each of them quoted.
	 * 
	 * @param strings - group of <code>strings</code> 
	 * @return the 'in' part of the SQL statement.
	 */
    public static final String buildInClause(String... strings) {
		// Arrays.asList wraps the varargs array, and each string is quoted and escaped. A call
		// with no arguments has no default, so the IN list holds only spaces.
		return innerBuildInClause(Arrays.asList(strings), true, null);
    }

	

	/**
	 * Build a between clause with Gmt time to limit that a given dateTime is
	 * always between dateTimeStart and dateTimeEnd.
	 * 
	 * @param agent
	 *            - an agent table name
	 * @param moment
	 *            - dateTime to be in the middle
	 * @param dateTimeStartField
	 *            - start dateTime field name
	 * @param dateTimeEndField
	 *            - end dateTime field name
	 * @param isLeftLimitIncluded
	 *            - pass <code>true</code> if left limit dateTimeStart is
	 *            included in between interval
	 * @param isRigthLimitIncluded
	 *            - pass <code>true</code> if right limit dateTimeEnd is
	 *            included in between interval
	 * @return the between clause
	 */
	public static final String buildGmtBetweenClause(String agent, Date moment,
			String dateTimeStartField, String dateTimeEndField,
			boolean isLeftLimitIncluded, boolean isRigthLimitIncluded) {
		// leftMark compares the start field with the moment and rightMark compares the end field.
		// With both flags true the output has the form "( t.s<='M' AND t.e>='M') ", where M is the
		// formatted moment; with both false the limits become strict.
		String leftMark = isLeftLimitIncluded ? "<=" : "<";
		String rightMark = isRigthLimitIncluded ? ">=" : ">";
		// The moment is formatted twice through the synchronized printGmtDate; both copies are
		// equal because the same Date is used.
		String clause = "( " + agent + "." + dateTimeStartField + leftMark + printGmtDate(moment)
				+ " AND " + agent + "." + dateTimeEndField + rightMark + printGmtDate(moment)
				+ ") ";
		return clause;

	}

	/**
	 * Build a between clause with Gmt time to check that a given dateTime lies
	 * always between dateTimeStart and dateTimeEnd.
	 * 
	 * @param agent
	 *            - agent table name
	 * @param moment
	 *            - dateTime to be in the middle
	 * @param dateTimeStartField
	 *            - start dateTime field name
	 * @param dateTimeEndField
	 *            - end dateTime field name
	 * @return - the between clause. In case any of
	 *         parameters be null, or any of them is not a valid
	 *         <code>dateTime</code> (get printed as "null" string) clause is
	 *         not valid.
	 */
	public static final String buildGmtBetweenClause(String agent, Date moment,
			String dateTimeStartField, String dateTimeEndField) {
		// The quoted moment is the left operand, so the test is start <= moment <= end with both
		// limits included. The output has the form "'M' BETWEEN t.s AND t.e", with no surrounding
		// parentheses.
		return printGmtDate(moment) + " BETWEEN " + agent + "."
				+ dateTimeStartField + " AND " + agent + "."
				+ dateTimeEndField;
	}

	/**
	 * Build a between clause to check that the day lies always between the
	 * dayStart and dayEnd fields.
	 * 
	 * @param agent
	 *            - agent table name
	 * @param day
	 *            - day to be in the middle
	 * @param dayStartField
	 *            - start day field name
	 * @param dayEndField
	 *            - end day filed name
	 * @return - the between clause, or <code>null</code> if <code>day</code>
	 *         is <code>null</code>.
	 */
	public static final String buildDayBetweenClause(String agent, Date day,
			String dayStartField, String dayEndField) {
		String clause = null;
		// Unlike the GMT variants, a null day gives a null clause instead of text holding a quoted
		// null.
		if (day != null) {
			// printDay writes only yyyy-MM-dd in UTC, so the time of day in day is dropped before
			// comparing.
			clause = printDay(day) + " BETWEEN " + agent + "."
					+ dayStartField + " AND " + agent + "."
					+ dayEndField;
		}
		return clause;
	}

	/**
	 * Build a between clause statement.
	 * 
	 * Checks a given day field value stays between two days.
	 * 
	 * <code><pre>agent.fieldName BETWEEN start AND end</pre></code>
	 * 
	 * @param agent
	 *            - agent name
	 * @param fieldName
	 *            - date field name
	 * @param start
	 *            - limit date inferior
	 * @param end
	 *            - limit date superior
	 * @return between clause <code>String</code>, or <code>null</code> if
	 *         any of the dates is <code>null</code>.
	 */
	public static final String buildDayBetweenClause(String agent,
			String fieldName, Date start, Date end) {
		String clause = null;
		// Both limits must be non-null; otherwise no clause is built.
		if ((start != null) && (end != null)) {
			// The field sits on the left and the two quoted UTC days on the right, for example
			// "t.d BETWEEN 'X' AND 'Y' ", with a trailing space.
			clause = agent + "." + fieldName + " BETWEEN "
					+ printDay(start) + " AND " + printDay(end) + " ";
		}
		return clause;
	}

	/**
	 * Build a between clause with GMT time to check that a given agent
	 * interval overlaps the given query interval, limits included.
	 * 
	 * @param agent
	 *            agent table name
	 * @param startDateTimeField
	 *            agent interval start field
	 * @param endDateTimeField
	 *            agent interval end field
	 * @param start
	 *            given interval start
	 * @param end
	 *            given interval end
	 * @return the between clause
	 */
	public static final String buildGmtExtendedBetweenClause(String agent,
			String startDateTimeField, String endDateTimeField, Date start,
			Date end) {
		// Two intervals [s, e] and [start, end] overlap exactly when start <= e and end >= s. With
		// numbers standing for instants, agent 10..20 and query 15..30 gives 15<=20 and 30>=10, a
		// match; query 21..30 fails on 21<=20.
		String clause = "(" + printGmtDate(start) + " <=" + agent +
				"." + endDateTimeField
				+ " AND " + printGmtDate(end) + " >= " + agent + "."
				+ startDateTimeField + ") ";
		return clause;
	}

	/**
	 * Build a between clause with GMT time to check that a given
	 * agent interval overlaps the given query interval.
	 * 
	 * @param agent
	 *            agent table name
	 * @param startDateTimeField
	 *            agent interval start field
	 * @param endDateTimeField
	 *            agent interval end field
	 * @param start
	 *            given interval start
	 * @param end
	 *            given interval end
	 * @param includeStartInterval
	 *            <code>true</code> if <code>end</code> may be equal to
	 *            <code>startDateTimeField</code> (use ">=" inequality).
	 * @param includeEndInterval
	 *            <code>true</code> if <code>start</code> may be equal to
	 *            <code>endDateTimeField</code> (use "<=" inequality)
	 * @return - the between clause. In case any of
	 *         parameters be null, or any of them is not a valid
	 *         <code>dateTime</code> (get printed as "null" string) clause is
	 *         not valid.
	 */
	public static final String buildGmtExtendedBetweenClause(String agent,
			String startDateTimeField, String endDateTimeField, Date start,
			Date end, boolean includeStartInterval, boolean includeEndInterval) {
		// The flags cross over: includeEndInterval controls the test against the end field and
		// includeStartInterval the test against the start field. With both false, intervals that
		// only touch, such as agent 10..20 and query 20..30, no longer count as overlapping.
		String leftMark = includeEndInterval ? "<=" : "<";
		String rightMark = includeStartInterval ? ">=" : ">";

		// Same shape as the five-argument overload, only with the chosen operators, for example
		// "('A'<t.e AND 'B'>t.s) ".
		String clause = "(" + printGmtDate(start) + leftMark + agent +
				"." + endDateTimeField
				+ " AND " + printGmtDate(end) + rightMark + agent + "."
				+ startDateTimeField + ") ";
		return clause;
	}

	/**
	 * Build a between clause that checks a given agent day interval
	 * overlaps the query day interval, limits included.
	 * 
	 * @param agent
	 *            - agent table name
	 * @param startDateTimeField
	 *            - agent interval start field
	 * @param endDateTimeField
	 *            - agent interval end field
	 * @param start
	 *            - given interval start
	 * @param end
	 *            - given interval end
	 * @return the between clause, or <code>null</code> if any of the
	 *         dates is <code>null</code>.
	 */
	public static final String buildDayExtendedBetweenClause(String agent,
			String startDateTimeField, String endDateTimeField, Date start,
			Date end) {
		String clause = null;
		// A missing limit gives null; otherwise the same overlap test as
		// buildGmtExtendedBetweenClause is built on UTC days, limits included.
		if ((start != null) && (end != null)) {
			clause = "(" + printDay(start) + " <=" + agent + "."
					+ endDateTimeField
					+ " AND " + printDay(end) + " >= " + agent + "."
					+ startDateTimeField + ") ";
		}
		return clause;
	}

	/**
	 * Build a where condition on the usage component table restricting
	 * divisions and agents.
	 * 
	 * @param divisions
	 *            - intended divisions, ignored if <code>null</code>
	 * @param agents
	 *            - intended agents, ignored if <code>null</code>
	 * @return the where condition
	 */
	public static final String buildUsageAgentClause(Long[] divisions,
			Long[] agents) {
		// Holds the combined condition; it stays empty when both arrays are null, so the result
		// may be an empty string.
		StringBuffer usageWhereCondition = new StringBuffer();
		// Long[] resolves to buildInClause(Number[]), so divisions {1, 2} give
		// "adm.usage_comp.division_id IN (1,2)".
		if (divisions != null) {
			appendWhere(usageWhereCondition,
					"adm.usage_comp.division_id"
					+ buildInClause(divisions));
		}
		// Joined to the division condition by appendWhere with AND, for example "... IN (1,2) AND
		// adm.usage_comp.agent_id IN (7)".
		if (agents != null) {
			appendWhere(usageWhereCondition,
					"adm.usage_comp.agent_id"
					+ buildInClause(agents));
		}
		return usageWhereCondition.toString();
	}

	/**
	 * Builds a query selecting the products found in the
	 * <i>swprod_hier</i> table whose field at the given tree level
	 * satisfies <code>idCondition</code>.
	 * 
	 * @param level
	 *            tree level, see {@link #getCompHierFieldName(int)}
	 * @param idCondition
	 *            SQL condition applied to the hierarchy field
	 * @return the query
	 */
	public static final SqlUtility.SqlQuery buildNavigateHierarchyClause(int level, String idCondition) {
		// Any level other than 3 or 2 maps to product_id, so a level outside 1 to 3 is treated as
		// a product.
		String fieldName = getCompHierFieldName(level);
		// The OR of three equalities makes a product row match any hierarchy row in which it
		// appears as release, version or product. idCondition follows the chosen hierarchy field
		// after one space, for example "= 5" or "IN (1,2)".
		SqlUtility.SqlQuery query = new SqlUtility.SqlQuery
			(
				"adm.swproduct.id",
				"adm.swproduct, adm.swprod_hier",
				"(adm.swproduct.id = adm.swprod_hier.release_id OR " +
				"adm.swproduct.id = adm.swprod_hier.version_id OR " +
				"adm.swproduct.id = adm.swprod_hier.product_id ) AND " +
				fieldName + " " + idCondition
			);
		return query;
	}
	
	/**
	 * Builds criteria based on component hierarchy, joining it with
	 * the <i>swprod_hier</i> table and adding conditions on
	 * its fields.
	 * 
	 * @param query
	 * {@link SqlUtility.SqlQuery} where appending the conditions
	 * resulting from the hierarchical relationship.
	 * @param fieldName
	 * String representing the field name to join on.
	 * @param fieldCondition
	 * a string representing the SQL condition of the field
	 * e.g. '= xxxx'
	 * @param treeLevel
	 * 3 (release), 2 (version) or 1 (product)
	 * @param isConditionOnRelease
	 * use <code>true</code> when the condition applies to
	 * '<i>swprod_hier.release_id</i>', <code>false</code> when it's not
	 * @return the field the condition applies to
	 */
	public static final String buildCmpHierClause(
			SqlUtility.SqlQuery query,
			String fieldName,
			String fieldCondition,
			int treeLevel,
			boolean isConditionOnRelease
			) 
	{
		String joinCondition;
		String conditionedField = null;
		
		// Conditions are added through appendWhere to the buffer returned by getWhereCondition, so
		// the WHERE text of the given query is extended.
		StringBuffer where = query.getWhereCondition();

		// 3 = release, 2 = version, 1 = product
		if (treeLevel == 3) {
			conditionedField = fieldName;
		} else {
			joinCondition = null;
			// At version level, with isConditionOnRelease the caller's field holds a version id
			// and the hierarchy rows for that version are tested on release_id. Otherwise the
			// field holds a release id and the tested column is version_id.
			if (treeLevel == 2) {
				if (isConditionOnRelease) {
					joinCondition = fieldName + " = adm.swprod_hier.version_id";
					conditionedField = "adm.swprod_hier.release_id";
				} else {
					// Example: level 2, isConditionOnRelease false, fieldCondition "= 7" joins on
					// "f = adm.swprod_hier.release_id" and adds "adm.swprod_hier.version_id = 7".
					joinCondition = fieldName + " = adm.swprod_hier.release_id";
					conditionedField = "adm.swprod_hier.version_id";
				}
			} else if (treeLevel == 1) {
				// Product level follows the same scheme as version level, using product_id in
				// place of version_id.
				if (isConditionOnRelease) {
					joinCondition = fieldName + " = adm.swprod_hier.product_id";
					conditionedField = "adm.swprod_hier.release_id";
				} else {
					joinCondition = fieldName + " = adm.swprod_hier.release_id";
					conditionedField = "adm.swprod_hier.product_id";
				}
			}
			// Reached for every level except 3. Only levels 1 and 2 set joinCondition, so the join
			// is meaningful only for those levels.
			query.innerJoinTable("adm.swprod_hier", joinCondition);
		}

		// With a null condition the join is still added and the column name is still returned, so
		// a caller can build its own condition on that name.
		if (fieldCondition != null) {
			appendWhere(where, conditionedField + " " + fieldCondition);
		}

		// The returned name is the column the condition was placed on, or fieldName itself at
		// level 3.
		return conditionedField;
	}

	/**
	 * 
	 * Returns SQL clause for discovery disabled products.
	 * 
	 * @param customerId : customerId
	 * 
	 * @return  String : product ids registered for customer having 0 value for INV_STATUS field.
	 *  
	 */
	
	public static String buildDiscoveryDisabledProductClause(Long customerId) {
		// The id is concatenated as text into a subquery for use after IN; for example id 42 gives
		// "(Select PRODUCT_ID from adm.entitlement where INV_STATUS = 0 and CUSTOMER_ID = 42)".
		String subquery="Select PRODUCT_ID from adm.entitlement where INV_STATUS = 0 and CUSTOMER_ID = " +customerId;  //$NON-NLS-N$		
		return "("+subquery+")"; //$NON-NLS-N$
	}
	
	/**
	 * Get the field name of <i>swprod_hier</i> corresponding to the level in the component
	 * tree hierarchy specified.
	 * 
	 * @param treeLevel
	 * 3 (release), 2 (version); any other value means product.
	 *  
	 * @return the resulting <i>swprod_hier</i> field name
	 */
	public static String getCompHierFieldName(int treeLevel){

		// Only 3 and 2 have their own columns; every other value falls through to product_id.
		if (treeLevel == 3) {
			return "adm.swprod_hier.release_id"; 
		} else if (treeLevel == 2){
			return "adm.swprod_hier.version_id"; 
		}
		
		return "adm.swprod_hier.product_id"; 
	}
	
	/**
	 * Extracts an array of <code>long</code> integers from a given <code>Collection</code>
	 * of <code>Long</code> objects, which can be used to set a SQL
	 * "in(id_list)" filter on Oid attribute.
	 * 
	 * @param oids - <code>Collection</code> of <code>Long</code>s.
	 * 
	 * @return <code>long[]</code> containing the extracted Oids
	 */
	public static final long[] sqlGetOidsArray(Collection<?> oids) {

		// The array is sized from size(), and the loop pulls exactly that many elements. Each
		// element must be a Long: another type throws ClassCastException, and null throws
		// NullPointerException at longValue.
		long[] oidsArray = new long[oids.size()];

		Iterator<?> oidsIterator = oids.iterator();
		for (int i = 0; i < oidsArray.length; i++) {
			oidsArray[i] =
				((Long) oidsIterator.next()).longValue();
		}
		
		return oidsArray;
	}
	
	/**
	 * Creates an array of <code>Long</code> objects containing the
	 * same values as the elements of a given array of
	 * <code>long</code> integers.
	 * 
	 * @param oids - <code>long[]</code> array of input oids
	 * 
	 * @return <code>Long[]</code> array containing the filled objects
	 */
	public static final Long[] sqlGetOidsArray(long[] oids) {
		
		// A null array gives null instead of an empty array, in the same way as the reverse
		// overload.
		if (oids == null) {
			return null;
		}
		
		Long[] oidsArray = new Long[oids.length];
		for (int i = 0; i < oids.length; i++) {
			// Each value is boxed into a new Long object, so the elements are not shared with
			// Long.valueOf's cache.
			oidsArray[i] = new Long(oids[i]);
		}
		
		return oidsArray;
	}

	/**
	 * Extracts an array of <code>long</code> integers from a given
	 * array of <code>Long</code> objects.
	 * 
	 * @param oids - <code>Long[]</code> array of interested oids
	 * 
	 * @return <code>long[]</code> array containing the primitive values
	 */
	public static final long[] sqlGetOidsArray(Long[] oids) {
		// Returns null for null input; a null element inside the array throws NullPointerException
		// during unboxing.
		if (oids == null) {
			return null;
		}
		long[] oidsArray = new long[oids.length];
		for (int i = 0; i < oids.length; i++) {
			oidsArray[i] = oids[i].longValue();
		}
		
		return oidsArray;
	}
	
	/**
	 * Copies a list of Oids from a given <code>Enumeration</code>.
	 * 
	 * @param enumeration - the given <code>Enumeration</code>
	 * 
	 * @return <code>ArrayList</code> containing the copied Oids
	 */
	public static final ArrayList<Object> getOidsList(Enumeration<Object> enumeration) {

		// Collects the elements in enumeration order into a new list; the enumeration is used up
		// afterwards.
		ArrayList<Object> oids = new ArrayList<Object>();

		while (enumeration.hasMoreElements()) {
			Object oid = enumeration.nextElement();
			oids.add(oid);
		}
		return oids;
	}
	/**
	 * Get the boolean that has the data base convention.
	 * 
	 * <p>
	 * It is used to serialize into a DB (RDBMS) database.
	 * </p>
	 * 
	 * @param number -
	 *            a <code>short</code> value
	 * @return <em>true</em> when <code>number</code> = 1
	 * @see DBUtility#booleanToShort(boolean)
	 */
	public static final boolean shortToBoolean(short number) {
		// Only 1 reads as true; 0, 2 and -1 all give false, matching getBoolean's reading of
		// stored values.
		return number == 1;
	}

	/**
	 * Get the short that has the data base convention of the
	 * boolean.
	 * 
	 * <p>
	 * It is used to serialize into a DB (RDBMS) database.
	 * </p>
	 * 
	 * @param boolValue - a boolean value
	 * @return <code>short(1)</code> if <code>boolValue</code> is true else
	 *         <code>short(0)</code>
	 * @see DBUtility#shortToBoolean(short)
	 */
	public static final short booleanToShort(boolean boolValue) {
		// Inverse of shortToBoolean: true gives 1 and false gives 0, the same encoding setBoolean
		// binds.
		return boolValue ? (short) 1 : (short) 0;
	}

	/**
	 * Null-safe equality check.
	 * 
	 * @param o1 - an <code>Object</code>
	 * @param o2 - an <code>Object</code>
	 * @return <code>true</code> if both <code>o1</code> and <code>o2</code>
	 *         are <code>null</code> or if <code>o1</code> is non null and
	 *         <code>o1</code>.equals(<code>o2</code>)
	 */
	public static final boolean optEqualsTo(Object o1, Object o2) {
		// A null o1 equals only a null o2; otherwise o1's equals decides, so the result depends on
		// which argument comes first when the types differ.
		return (o1 == null) ? (o2 == null) : o1.equals(o2);
	}

	/**
	 * The UTC zone shared by the GMT formats, GMT_CAL, clearTimeOfDay and the addTime calendars.
	 */
	protected static final TimeZone TZ = TimeZone.getTimeZone("UTC");

	/**
	 * A single shared calendar handed to the JDBC date, time and timestamp calls, so the driver
	 * converts between stored wall-clock values and instants in UTC instead of in the JVM default
	 * zone.
	 */
	protected static final Calendar GMT_CAL = Calendar.getInstance(TZ);

	/** The format used for <code>java.sql.Date</code>. */
	protected static final DateFormat GMT_DAY_FORMAT = 
		new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	/** The format used for <code>java.sql.Timestamp</code>, with milliseconds. */
	protected static final DateFormat GMT_DATE_FORMAT = 
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	/** The format used for <code>java.sql.Timestamp</code>. */
	protected static final DateFormat GMT_DATE_TIME_FORMAT = 
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	/** The format used for <code>java.sql.Time</code>. */
	protected static final DateFormat GMT_TIME_FORMAT = 
		new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

	/** The format used without any TZ transformation. */
	protected static final DateFormat DEFAULT_DAY_FORMAT = 
		new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	/** The format used without any TZ transformation, with milliseconds. */
	protected static final DateFormat DEFAULT_DATE_FORMAT = 
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	/** The format used without any TZ transformation. */
	protected static final DateFormat DEFAULT_DATE_TIME_FORMAT =
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	static {
		// the formats keep their own calendars: GMT_CAL is handed to the JDBC calls
		GMT_DAY_FORMAT.setTimeZone(TZ);
		// The GMT formats start out in the JVM default zone and are only switched to UTC by these
		// calls.
		GMT_DATE_FORMAT.setTimeZone(TZ);
		GMT_DATE_TIME_FORMAT.setTimeZone(TZ);
		GMT_TIME_FORMAT.setTimeZone(TZ);
		// These constants are parsed through GMT_DATE_FORMAT, so they must stay after the
		// setTimeZone calls. Static initializers run in textual order, and parsing earlier would
		// read the strings in the default zone.
		GMT_MAX_END_TIMESTAMP = new Timestamp(parseDate(MAX_DATE_STRING).getTime());
		GMT_MIN_END_TIMESTAMP = new Timestamp(parseDate(MIN_DATE_STRING).getTime());
	}

	/**
	 * A null statement is ignored and an SQLException from close is swallowed, so a call in a
	 * finally block never replaces the exception already propagating.
	 */
	public static void close(Statement stmt) {
		if (stmt != null)
			try {
				stmt.close();
			} catch (SQLException e) {}
	}

	/**
	 * Same contract as close(Statement), applied to a ResultSet.
	 */
	public static void close(ResultSet rs) {
		if (rs != null)
			try {
				rs.close();
			} catch (SQLException e) {}
	}

	/**
	 * Parse a date string using the date format yyyy-MM-dd HH:mm:ss.SSS
	 * 
	 * @param dateString
	 *            the string to parse
	 * @return a <code>java.util.Date</code> object representing the string.
	 * @throws IllegalArgumentException
	 *             if string is invalid, i.e. parsing fails.
	 */
	public static synchronized Date parseDate(String dateString) {
		// Synchronized because the shared SimpleDateFormat instances are not thread-safe; every
		// format and parse method here locks the same class monitor. DateFormat.parse ignores any
		// text after a valid prefix.
		try {
			return GMT_DATE_FORMAT.parse(dateString);
		} catch (ParseException pe) {
			// The ParseException is logged with its stack, then replaced by an unchecked exception
			// that carries only the input text.
			LT.error(CLASSNAME ,"parseDate",pe);
			throw new IllegalArgumentException(
					"input not valid " + dateString);
		}

	}

	/**
	 * It forces the next <code>ResultSet</code> element, if it exists.
	 * 
	 * @param rs -
	 *            the given <code>ResultSet</code>.
	 * @throws SQLException -
	 *             when <em>rs</em> has not more element.
	 */
	public static final void forceNextResultSet(ResultSet rs)
			throws SQLException {
		// On success the cursor has moved onto the next row, so the caller reads columns right
		// away without calling next again.
		if (!rs.next()) {
			throw new SQLException("ResultSet has no more elements",
					JDBC_NO_ROWS_SQL_STATE_ERROR_CODE);
		}
	}

	/**
	 * A null exception logs nothing. Otherwise the caller's message, driver message, vendor error
	 * code and SQLState go into one multi-line error entry together with the stack.
	 */
	public static void traceSQLException(SQLException sqle, String message) {

		if (sqle != null) {

			String msg = "SQLException -> Message       : " + message + "\n"
						+ "             -> SQL message   : " + sqle.getMessage() + "\n"
						+ "             -> SQL errorcode : " + sqle.getErrorCode() + "\n"
						+ "             -> SQL state     : " + sqle.getSQLState();
			
			LT.error(msg,sqle);
		}
	}

	/**
	 * Runs literal SQL on a fresh Statement and returns the driver's update count. The elapsed
	 * time covers statement creation and execution, and is traced only on success, because an
	 * exception skips the trace line.
	 */
	public static int executeUpdate(String query, Connection connection)
		throws SQLException{

		String METHOD = "executeUpdate";
		
		Statement stmt = null;
		try {
			long time1 = System.currentTimeMillis();
			stmt = connection.createStatement();
			int returnValue = stmt.executeUpdate(query);
			long time2 = System.currentTimeMillis();
LT.trace(CLASSNAME ,METHOD,"query: " + query + "\n" + " took: " + (time2 - time1) + " milliseconds"); //$NON-NLS-N$
			return returnValue;
		} finally {
			// close swallows close failures, so an execution error is the one that reaches the
			// caller.
			close(stmt);
		}
	}

	/**
	 * Binds params to the ? markers in order starting at 1, choosing a setter from each value's
	 * runtime type. For example (sql, conn, true, 5) binds short 1 to marker 1 and int 5 to marker
	 * 2.
	 */
	public static int executeUpdate(String query, Connection connection, Object... params)
		throws SQLException {

		String METHOD = "executeUpdate"; //$NON-NLS-1$
		
		PreparedStatement stmt = null;
		try {
			long time1 = System.currentTimeMillis();
			stmt = connection.prepareStatement(query);
			// JDBC parameter indexes start at 1; every branch below increments i, so the k-th
			// parameter always lands on marker k.
			int i = 1;
			for (Object param : params){
				// Also catches java.sql.Timestamp and java.sql.Date, which extend Date. All are
				// bound as UTC timestamps, and rebuilding from getTime keeps only whole
				// milliseconds of a Timestamp's nanos.
				if (param instanceof Date){
					DBUtility.setGmtTimestamp(stmt, i++, new Timestamp(((Date)param).getTime()));
				}else if (param instanceof Boolean){
					// Booleans use the short 1/0 encoding that getBoolean and shortToBoolean read
					// back.
					DBUtility.setBoolean(stmt, i++, ((Boolean)param).booleanValue());  
				}else if (param instanceof Integer){
					DBUtility.setInteger(stmt, i++, ((Integer)param).intValue());
				}else if (param instanceof Short){
					// A Short is widened and bound with setInt, not setShort.
					DBUtility.setInteger(stmt, i++, ((Short)param).shortValue());
				}else if (param == null){
					// null is bound with the generic Types.NULL, since no Java type is available
					// to pick a column type.
					DBUtility.setNull(stmt, i++,Types.NULL);
				}else{
					// Every other type, such as Long, String or byte[], goes to setObject, and the
					// driver chooses the SQL mapping.
					DBUtility.setObject(stmt, i++,param);
				}
			}
			// Timing and trace follow the same rules as the literal-SQL overload: only a
			// successful run is logged.
			int returnValue = stmt.executeUpdate();
			long time2 = System.currentTimeMillis();
LT.trace(CLASSNAME ,METHOD,"query: " + query + "\n" + " took:" + (time2 - time1) + " milliseconds");  //$NON-NLS-N$
			return returnValue;
		} finally {
			close(stmt);
		}
	}

	/**
	 * Unlike the helpers that use close(Statement), a failure while closing propagates here. When
	 * execution throws, the exit trace is skipped.
	 */
	public static final void executeStatement(Connection conn, String sqlString)
		throws SQLException {
		final String METHOD = "executeStatement(Connection,String)"; // $NON-NLS-N$
LT.enter(CLASSNAME, METHOD + " sql=" + sqlString);
		
		Statement stmt = null;
		
		try {
			stmt = conn.createStatement();
			// execute accepts any statement kind, including DDL and queries; any result or update
			// count it produces is discarded.
			stmt.execute(sqlString);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		
LT.exit(CLASSNAME, METHOD);
	}

	/**
	 * Plain delegation, kept so callers go through this class for every statement call.
	 */
	public static final int executeUpdate(PreparedStatement stmt) throws SQLException {
		return stmt.executeUpdate();
	}

    /**
     * Runs DDL in a transaction of its own. Any current transaction is suspended, a new one is
     * begun and committed (or rolled back on failure), ended, and the suspended one is then
     * resumed.
     */
    public static void createTable(String createSql) throws SQLException {

		final String METHOD = "createTable(String)";
		LT.enter(CLASSNAME, METHOD + " createSql=" + createSql);
		
		// Obtained from the factory on each call; the same manager is used to suspend, begin,
		// commit, end and resume below.
		ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
		Connection connection = null;
		ITransaction tx = null;

		// Suspending only when a transaction is active keeps tx null otherwise, so the finally
		// block resumes only what was suspended.
		if (tx_mgr.getTransaction() != null) {
			tx = tx_mgr.suspend();
		}   

        try {

			tx_mgr.begin();

            // The active transaction must be a DB2Transaction; any other implementation throws
            // ClassCastException, which neither catch block handles, although the finally block
            // still runs.
            connection = ((DB2Transaction) tx_mgr.getTransaction()).getConnection();
            
            // The two-argument overload runs the SQL on this connection and logs and rethrows
            // failures, which the catch below then rolls back.
            DBUtility.createTable(createSql, connection);
            
            // DDL is committed here, so the table exists whatever happens later in the suspended
            // transaction.
            tx_mgr.commit();      

            LT.debug(CLASSNAME, METHOD ,"Table created");
        }
        catch ( SQLException sqle ) {
            // Rolls back the new transaction and rethrows the original SQLException unchanged.
            tx_mgr.rollback();
            LT.error(CLASSNAME, METHOD + " - Unable to create table", sqle);
            throw sqle;
        } catch (TransactionException te) {
        	// TransactionException is converted so the method only declares SQLException; only the
        	// message is kept, the original is not attached as a cause.
        	tx_mgr.rollback();
        	throw new SQLException(te.getMessage());
        } finally {
        	// end closes the new transaction before resume reattaches the suspended one; running
        	// the two in the other order would resume it while the new one is still open.
        	tx_mgr.end();
        	if (tx != null) {
        		tx_mgr.resume(tx);
        	}
		}

LT.exit(CLASSNAME,METHOD);
	}

	/**
	 * Runs the DDL on the caller's connection without committing, so the caller's transaction
	 * decides whether it lasts. Failures are logged and rethrown, and the statement is always
	 * closed.
	 */
	public static void createTable(String createSql, Connection conToUse) throws SQLException {
		final String METHOD = "createTable(String,Connection)";
LT.enter(CLASSNAME,METHOD);
LT.debug(CLASSNAME ,METHOD,"Create sql: " + createSql);

        Statement stmt = null;
        try{
            stmt = conToUse.createStatement();
            stmt.executeUpdate(createSql);
LT.debug(CLASSNAME ,METHOD,"created table");
        }
        catch(SQLException sqle){
LT.error(CLASSNAME, METHOD + " - Unable to create table", sqle);
            throw sqle;
        }
        finally{
            close(stmt);
        }
LT.exit(CLASSNAME,METHOD);
	}


	/**
	 * Static method to retrieve a <code>java.lang.Byte</code> object from
	 * a <code>java.sql.ResultSet</code>
	 * 
	 * @param rs - a <code>JDBC ResultSet</code>.
	 * @param i -
	 *            the index of the column.
	 * @return a new <code>java.lang.Byte</code> object representing the
	 *         extracted value.
	 * @throws SQLException
	 * @see ResultSet#getByte(int)
	 */
	public static final Byte getByte(ResultSet rs, int i) throws SQLException {
		// getByte returns 0 for SQL NULL, so NULL and a stored zero both give a Byte of 0.
		return new Byte(rs.getByte(i));
	}

	/**
	 * Static method to extract a Java <code>byte[]</code> object from a
	 * JDBC <code>ResultSet</code>.
	 * 
	 * @param rs - a <code>JDBC ResultSet</code>
	 * @param i -
	 *            the index of the column.
	 * @return a Java <code>byte[]</code> object or <code>null</code> in
	 *         the case the value is SQL <code>NULL</code>.
	 * @throws SQLException
	 * @see ResultSet#getBytes(int)
	 * @see #setBytes(PreparedStatement, int, byte[])
	 */
	public static final byte[] getBytes(ResultSet rs, int i) throws SQLException {
		// getBytes returns null for SQL NULL, so no wasNull check is needed here.
		return rs.getBytes(i);
	}
    
    /**
     * Static method to set a Java <code>byte[]</code> object into a
     * JDBC <code>PreparedStatement</code>.
     * 
     * @param stmt - a <code>JDBC statement</code>
     * @param i -
     *            the index of the column.
     * @param bytes -
     *             the byte array to set
     * @throws SQLException
     * @see PreparedStatement#setBytes(int, byte[])
     * @see #getBytes(ResultSet, int)
     */
    public static final void setBytes(PreparedStatement stmt, int i, byte[] bytes)
    throws SQLException { 
        // A null array is passed to the driver as it is; setOptBlob binds it explicitly as a BLOB
        // NULL.
        stmt.setBytes(i, bytes); 
    }

    /**
     * Static method to set a <code>java.lang.Object</code> into a
     * JDBC <code>PreparedStatement</code>.
     * 
     * @param stmt - a <code>JDBC statement</code>
     * @param i -
     *            the index of the column.
     * @param o -
     *             the object to set
     * @throws SQLException
     * @see PreparedStatement#setObject(int, Object)
     */
     public static final void setObject(PreparedStatement stmt, int i, Object o)
         throws SQLException { 
         // The driver maps the object's Java type to SQL; a null value passes through to
         // setObject.
         stmt.setObject(i, o); 
     }

 	
	
	/**
	 * Static method to set a <code>boolean</code> into a JDBC
	 * <code>PreparedStatement</code>.
	 * 
	 * <p>
	 * According to the internal convention, a true boolean is
	 * serialized as a <code>short(1)</code>; otherwise a false boolean is
	 * serialized as a <code>short(0)</code>.
	 * </p>
	 * 
	 * @param stmt - a <code>JDBC statement</code>
	 * @param i -
	 *            the index of the column.
	 * @param b -
	 *             the <code>boolean</code> value to set
	 * @throws SQLException
	 * @see #getBoolean(ResultSet, int)
	 * @see PreparedStatement#setShort(int, short)
	 */
	public static final void setBoolean(PreparedStatement stmt, int i, boolean b)
			throws SQLException {

		// The value is logged at debug level before binding.
		final String METHOD = "setBoolean(PreparedStatement,int,boolean)";
		LT.debug(CLASSNAME, METHOD , String.valueOf(b));

		// true becomes 1 and false becomes 0, the only two values this class ever writes for a
		// boolean.
		short s = b ? (short) 1 : (short) 0; 
		stmt.setShort(i, s);
	}

	/**
	 * Static method to set a <code>Boolean</code> into a JDBC
	 * <code>PreparedStatement</code>.
	 * 
	 * <p>
	 * According to the internal convention, a true boolean is
	 * serialized as a <code>short(1)</code>; otherwise a false boolean is
	 * serialized as a <code>short(0)</code>. A <code>null</code> value
	 * is set as a SQL <code>NULL</code>.
	 * </p>
	 * 
	 * @param stmt - a <code>JDBC statement</code>
	 * @param i -
	 *            the index of the column.
	 * @param b -
	 *            the <code>Boolean</code> object to set
	 * @throws SQLException
	 * @see #getOptBoolean(ResultSet, int)
	 * @see PreparedStatement#setShort(int, short)
	 */
	public static final void setOptBoolean(PreparedStatement stmt, int i,
						Boolean b) throws SQLException {
		// Null is bound as a SMALLINT NULL so its type matches the short encoding used for
		// non-null values.
		final String METHOD = "setOptBoolean(PreparedStatement,int,Boolean)";
		LT.debug(CLASSNAME, METHOD , String.valueOf(b));

		if (b == null) {
			stmt.setNull(i, Types.SMALLINT);
		} else {
			setBoolean(stmt, i, b.booleanValue());
		}
	}
	

	/**
	 * Static method to retrieve a <code>Boolean</code> from a JDBC
	 * <code>ResultSet</code>.
	 * 
	 * <p>
	 * Booleans are encoded/decoded to/from the RDBMS as short(1)/(or 0).
	 * A DB <code>NULL</code> is read as <code>false</code>.
	 * </p>
	 * 
	 * @param rs - a <code>JDBC ResultSet</code>
	 * @param i -
	 *            the index of the column.
	 * @return a new <code>Boolean</code> object representing the extracted
	 *         value.
	 * @throws SQLException
	 * @see #setBoolean(PreparedStatement, int, boolean)
	 * @see #getBoolean(ResultSet, String)
	 * @see #getOptBoolean(ResultSet, int)
	 * @see ResultSet#getShort(int)
	 */
	public static final Boolean getBoolean(ResultSet rs, int i) throws SQLException {
		// getShort returns 0 for SQL NULL, so NULL reads as false; any stored value other than 1
		// is also false.
		return new Boolean(rs.getShort(i) == 1);
	}

	/**
	 * Static method to retrieve a <code>Boolean</code> from a JDBC
	 * <code>ResultSet</code>.
	 * 
	 * <p>
	 * Booleans are encoded/decoded to/from the RDBMS as short(1)/(or 0).
	 * A DB <code>NULL</code> is read as <code>false</code>.
	 * </p>
	 * 
	 * @param rs - a <code>JDBC ResultSet</code>
	 * @param tableName -
	 *            the column label
	 * @return a new <code>Boolean</code> object representing the extracted
	 *         value.
	 * @throws SQLException
	 * @see #setBoolean(PreparedStatement, int, boolean)
	 * @see #getBoolean(ResultSet, int)
	 * @see ResultSet#getShort(String)
	 */
	public static final Boolean getBoolean(ResultSet rs, String tableName)
			throws SQLException {
		// The parameter holds a column label despite its name; the same 1-means-true rule applies.
		return new Boolean(rs.getShort(tableName) == 1);
	}

	/**
	 * Static method to retrieve a optional (i.e. <code>null</code>-able)
	 * <code>Boolean</code> from a JDBC <code>ResultSet</code>.
	 * 
	 * <p>
	 * Booleans are encoded/decoded to/from the RDBMS as short(1)/(or 0).
	 * </p>
	 * 
	 * @param rs - a <code>JDBC ResultSet</code>
	 * @param i -
	 *            the index of the column.
	 * @return a new <code>Boolean</code> object representing the extracted
	 *         value. if null in the database, then Java <code>null</code> is
	 *         returned.
	 * @throws SQLException
	 * @see #setOptBoolean(PreparedStatement, int, Boolean)
	 * @see #getBoolean(ResultSet, int)
	 * @see #getBoolean(ResultSet, String)
	 * @see ResultSet#getShort(int)
	 * @see ResultSet#wasNull()
	 */
	public static final Boolean getOptBoolean(ResultSet rs, int i) throws SQLException {
		// wasNull describes the column read most recently, so it must be called right after
		// getShort and before any other column is read.
		short ret = rs.getShort(i);
		// A stored 2 still gives FALSE; only 1 gives TRUE.
		if (rs.wasNull()) return null;
		return new Boolean(ret == 1);
	}

	/**
	 * Static method to retrieve an <code>int</code> from a JDBC
	 * <code>ResultSet</code>.
	 * 
	 * <p>
	 * A DB <code>NULL</code> is read as 0; use <code>getOptInteger</code>
	 * to detect it.
	 * </p>
	 * 
	 * @param rs - a <code>JDBC ResultSet</code>
	 * @param i -
	 *              the index of the column.
	 * @return the extracted value.
	 * @throws SQLException
	 * @see #setInteger(PreparedStatement, int, int)
	 * @see #getOptInteger(ResultSet, int)
	 * @see ResultSet#getInt(int)
	 */
	public static int getInteger(ResultSet rs, int i) throws SQLException {
		// getInt returns 0 for SQL NULL, so NULL and zero cannot be told apart here.
		return rs.getInt(i);
	}

	/**
	 * Static method to retrieve a optional (i.e. <code>null</code>-able)
	 * <code>Integer</code> from a JDBC <code>ResultSet</code>.
	 * 
	 * @param rs - a <code>JDBC ResultSet</code>
	 * @param i -
	 *               the index of the column.
	 * @return a new <code>Integer</code> object representing the extracted
	 *         value. If the value is null in the database, then
	 *         <code>null</code> is returned.
	 * @throws SQLException
	 * @see #setOptInteger(PreparedStatement, int, Integer)
	 * @see #getInteger(ResultSet, int)
	 * @see ResultSet#getInt(int)
	 * @see ResultSet#wasNull()
	 */
	public static Integer getOptInteger(ResultSet rs, int i) throws SQLException {
		int ret = rs.getInt(i);
		
		// The check must follow getInt directly; it turns the 0 that getInt returns for NULL back
		// into a Java null.
		if (rs.wasNull()) {
			return null;
		} else {
			return new Integer(ret);
		}
	}

/**
 * Retrieves an integer from a JDBC {@link ResultSet}
 * at a given column. If the value in the database is null,
 * the <code>null</code> value is replaced with another value.
 * @param rs the ResultSet
 * @param i the column index
 * @param valueIfNull the value to use if database contains null
 * @return the retrieved int, possibly replaced by <code>valueIfNull</code>.
 * @throws SQLException
 */
	public static int getOptInt(ResultSet rs, int i, int valueIfNull) throws SQLException {
		// Example: valueIfNull -1 returns -1 for NULL and 0 for a stored 0, which getInteger
		// cannot distinguish.
		int ret = rs.getInt(i);

		if (rs.wasNull()) {
			return valueIfNull;
		} else {
			return ret;
		}
	}

	/**
	 * Static method to retrieve an optional <code>Timestamp</code> from a JDBC
	 * ResultSet.
	 * 
	 * @param rs - a <code>JDBC ResultSet</code>
	 * @param i -
	 *           the index of the column.
	 * @return a new <code>Timestamp</code> object representing the extracted
	 *         value. If the value is null in the database, then
	 *         <code>null</code> is returned.
	 * @throws SQLException
	 * @see #setTimestamp(PreparedStatement, int, Timestamp)
	 * @see ResultSet#getTimestamp(int)
	 * @see ResultSet#wasNull()
	 */
	public static Timestamp getOptTimestamp(ResultSet rs, int i) throws SQLException {
		// getTimestamp already returns null for SQL NULL; the wasNull check gives the same answer
		// through the standard JDBC path.
		Timestamp timestamp = rs.getTimestamp(i);

		if (rs.wasNull()) {
			return null;
		}
		return timestamp;
	}

	/**
	 * Static method to retrieve a <code>Timestamp</code> w.r.t. Gmt time
	 * from a JDBC ResultSet.
	 * 
	 * @param rs - a <code>JDBC ResultSet</code>
	 * @param i -
	 *              the index of the column.
	 * @return a <code>Timestamp</code> object representing the extracted
	 *         value.
	 * @throws SQLException
	 * @see #setGmtTimestamp(PreparedStatement, int, Timestamp)
	 * @see ResultSet#getTimestamp(int, Calendar)
	 */
	public static final Timestamp getGmtTimestamp(ResultSet rs, int i)
			throws SQLException {
		// The driver reads the stored wall-clock value as UTC through GMT_CAL, matching what
		// setGmtTimestamp wrote.
		return rs.getTimestamp(i, GMT_CAL);
	}

	/**
	 * Static method to extract an optional <code>Timestamp</code> w.r.t.
	 * Gmt time from a JDBC <code>ResultSet</code>.
	 * 
	 * @param rs - a <code>JDBC ResultSet</code>
	 * @param i -
	 *            the index of the column.
	 * @return a <code>Timestamp</code> value representing the extracted
	 *         date. If the date is <code>null</code> in the database, then
	 *         <code>null</code> is returned.
	 * @throws SQLException
	 * @see #setOptGmtTimestamp(PreparedStatement, int, Timestamp)
	 * @see #getGmtTimestamp(ResultSet, int)
	 * @see ResultSet#getTimestamp(int, Calendar)
	 * @see ResultSet#wasNull()
	 */
	public static Timestamp getOptGmtTimestamp(ResultSet rs, int i)
			throws SQLException {
		// Reads through GMT_CAL in the same way as getGmtTimestamp, with an explicit null for SQL
		// NULL.
		Timestamp timestamp = rs.getTimestamp(i, GMT_CAL);

		if (rs.wasNull()) {
			return null;
		}
		return timestamp;
	}

	/**
	 * getLong returns 0 for SQL NULL.
	 */
	public static final long getLong(ResultSet rs, int i) throws SQLException {
		return rs.getLong(i);
	}

	public static Long getOptLong(ResultSet rs, int i) throws SQLException {
		// wasNull is read right after getLong, so a stored 0 and NULL are told apart.
		long ret = rs.getLong(i);
		if (rs.wasNull()) return null;
		return new Long(ret);
	}

	/**
	 * A new Short of 0 is returned for SQL NULL.
	 */
	public static Short getShort(ResultSet rs, int i) throws SQLException {
		return new Short(rs.getShort(i));
	}

	public static Short getOptShort(ResultSet rs, int i) throws SQLException {
		// The same get-then-wasNull order is used by every optional getter here.
		short ret = rs.getShort(i);
		if (rs.wasNull()) return null;
		return new Short(ret);
	}

	/**
	 * getFloat returns 0.0 for SQL NULL.
	 */
	public static final float getFloat(ResultSet rs, int i) throws SQLException {
		return rs.getFloat(i);
	}

	public static final Float getOptFloat(ResultSet rs, int i) throws SQLException {
		// Boxed only when the column was not NULL.
		float ret = rs.getFloat(i);
		if (rs.wasNull()) return null;
		return new Float(ret);
	}

	public static final Double getOptDouble(ResultSet rs, int i) throws SQLException {
		// Same get-then-wasNull pattern, for doubles.
		double ret = rs.getDouble(i);
		if (rs.wasNull()) return null;
		return new Double(ret);
	}

    public static final Double getDouble(ResultSet rs, int i) throws SQLException {
		// Unlike getOptDouble, NULL reads as a Double of 0.0.
		return new Double(rs.getDouble(i));
	}

	/**
	 * Generic method to retrieve a <code>String</code> from a JDBC
	 * ResultSet.
	 */
	public static String getString(ResultSet rs, int i) throws SQLException {
		// getString returns null for SQL NULL, so no extra check is needed.
		return rs.getString(i);
	}

	/**
	 * Retrieves an optional <code>String</code> from a JDBC
	 * <code>ResultSet</code>; a DB <code>NULL</code> is returned as
	 * <code>null</code>.
	 * 
	 * @see #getOptCString(ResultSet, int)
	 */
	public static String getOptString(ResultSet rs, int i) throws SQLException {
		// Same call as getString; JDBC already reports SQL NULL as null.
		return rs.getString(i);
	}

	/**
	 * Static method to retrieve a optional (i.e. <code>null</code>-able)
	 * <code>String</code> from a JDBC <code>ResultSet</code> extracted
	 * from <code>CHAR</code> databases fields.
	 * 
	 * @see #getOptCStringTrimmed(ResultSet, int)
	 */
	public static String getOptCString(ResultSet rs, int i)
		throws SQLException {
        // CHAR values come back as stored, including any blank padding; the trimmed variant
        // removes it.
        String ret = rs.getString(i);
		if (rs.wasNull()) return null;
		return ret;
	}

	/**
	 * Static method to retrieve an optional (i.e. <code>null</code>-able)
	 * trimmed <code>String</code> from a JDBC <code>ResultSet</code>.
	 * 
	 * @param rs - a <code>JDBC ResultSet</code>
	 * @param i -
	 *            the index of the column.
	 * @return a new <code>String</code> object representing the extracted
	 *         value or <code>null</code>. This method trims leading and
	 *         trailing whitespace of the <code>String</code>.
	 * @throws SQLException
	 * @see #getOptCString(ResultSet, int)
	 * @see ResultSet#getString(int)
	 * @see ResultSet#wasNull()
	 */
	public static String getOptCStringTrimmed(ResultSet rs, int i)
			throws SQLException {
		String ret = rs.getString(i);
		if (rs.wasNull()) return null;
		// trim removes leading as well as trailing whitespace, so blanks at the start of the value
		// are lost too.
		return ret.trim();
	}

	/**
	 * Static method to set a null value into a JDBC
	 * <code>PreparedStatement</code>.
	 * 
	 * @param stmt - a <code>JDBC statement</code>
	 * @param i -
	 *            the index of the column.
	 * @param typeName - of the jdbc type of the column
	 *            ({@link java.sql.Types}.typeName)
	 * @throws SQLException
	 */
	public static final void setNull(
			PreparedStatement stmt, int i, int typeName)
			throws SQLException {
		// The debug log records the java.sql.Types code, not the column.
		LT.debug(CLASSNAME , "setNull",
				String.valueOf(typeName));

		stmt.setNull(i, typeName);
	}

	/**
	 * Static method to set a <code>long</code> into a JDBC
	 * <code>PreparedStatement</code>.
	 * 
	 * @param stmt - a <code>JDBC statement</code>
	 * @param i -
	 *            the index of the column.
	 * @param l -
	 *            the <code>long</code> value to set
	 * @throws SQLException
	 */
	public static final void setLong(PreparedStatement stmt, int i, long l)
			throws SQLException {
		// The value is logged before it is bound.
		LT.debug(CLASSNAME , "setLong" ,
				String.valueOf(l));

		stmt.setLong(i, l);
	}

/**
 * Static method to set a <code>Long</code> into a JDBC
 * <code>PreparedStatement</code>. If the provided value
 * is <code>null</code>, then an SQL <code>NULL</code> is emitted for
 * that value. In all other cases, the optLong's <code>long</code> value
 * is set into the statement, and <code>getOptLong</code> should be used
 * to retrieve it.
 * @param stmt
 * @param i
 * @param optLong
 * @throws SQLException
 * @see #getOptLong(ResultSet, int)
 * @see #setLong(PreparedStatement, int, long)
 */
	public static final void setOptLong(PreparedStatement stmt, int i, Long optLong)
			throws SQLException {

		// Null is bound as BIGINT so the column type matches what setLong writes.
		if (optLong == null) {
			setNull(stmt, i, Types.BIGINT);
		} else {
			setLong(stmt, i, optLong.longValue());
		}
	}

	/**
	 * Static method to set a <code>int</code> into a JDBC
	 * <code>PreparedStatement</code>.
	 * 
	 * @param stmt - a <code>JDBC statement</code>
	 * @param idx -
	 *            the index of the column.
	 * @param i -
	 *            the <code>int</code> value to set
	 * @throws SQLException
	 */
	public static final void setInteger(PreparedStatement stmt, int idx, int i)
			throws SQLException {
		LT.debug(CLASSNAME , "setInteger" ,
				String.valueOf(i));

		// JDBC index idx receives int i; the parameter names are swapped compared with the other
		// setters.
		stmt.setInt(idx, i);
	}

	/**
	 * Static method to set an <code>Integer</code> into a JDBC
	 * <code>PreparedStatement</code>. If the provided value is
	 * <code>null</code>, then an SQL <code>NULL</code> is emitted for
	 * that value. In all other cases, the optInteger's <code>int</code> value
	 * is set into the statement, and <code>getOptInteger</code> should be
	 * used to retrieve it.
	 * 
	 * @param stmt - a <code>JDBC statement</code>
	 * @param idx -
	 *            the index of the column.
	 * @param optInteger -
	 *            an optional <code>Integer</code> object to set
	 * @throws SQLException
	 * @see #getOptInteger(ResultSet, int)
	 * @see #setInteger(PreparedStatement, int, int)
	 */
	public static final void setOptInteger(
			PreparedStatement stmt,
			int idx,
			Integer optInteger) throws SQLException {
		// Null is bound as INTEGER so the type matches setInteger.
		if (optInteger == null) {
			setNull(stmt, idx, Types.INTEGER);
		} else {
			setInteger(stmt, idx, optInteger.intValue());
		}
	}

	/**
	 * Static method to set an <code>String</code> into a JDBC
	 * <code>PreparedStatement</code>.
	 * 
	 * @param stmt - a <code>JDBC statement</code>
	 * @param i -
	 *            the index of the column.
	 * @param s -
	 *            the <code>String</code> object to set
	 * @throws SQLException
	 */
	public static final void setString(PreparedStatement stmt, int i, String s)
			throws SQLException {
		// The whole string, which may be long, is written to the debug log.
		LT.debug(CLASSNAME , "setString" , s);

		stmt.setString(i, s);
	}

	public static final void setString(PreparedStatement stmt, int i,
			String s, int max) throws SQLException {
		// The cut counts UTF-16 chars, not bytes, for example "abcdef" with max 4 binds "abcd"; a
		// null s throws NullPointerException. The setOptString overload with max cuts by UTF-8
		// bytes instead.
		if (s.length() > max) s = s.substring(0, max); // trim it
		setString(stmt, i, s);
	}

	/**
	 * Static method to set an <code>String</code> into a JDBC
	 * <code>PreparedStatement</code>. If the provided value is
	 * <code>null</code>, then an SQL <code>NULL</code> is emitted for
	 * that value. In all other cases, the optString string is set into the
	 * statement, and <code>getOptString</code> should be used to retrieve
	 * it.
	 * 
	 * @param stmt - a <code>JDBC statement</code>
	 * @param i -
	 *            the index of the column.
	 * @param optString -
	 *            an optional <code>String</code> object to set
	 * @throws SQLException
	 * @see #getOptString(ResultSet, int)
	 * @see #setOptCString(PreparedStatement, int, String)
	 * @see #setString(PreparedStatement, int, String)
	 */
	public static final void setOptString(PreparedStatement stmt, int i,
			String optString) throws SQLException {
		// Null is bound as VARCHAR; any other value, including an empty string, is bound as it is.
		if (optString == null) {
			setNull(stmt, i, Types.VARCHAR);
		} else {
			setString(stmt, i, optString);
		}
	}

	/**
	 * Static method to set an <code>optional String</code>
	 * into a JDBC <code>PreparedStatement</code>. If the provided
	 * value is <code>null</code>, then an SQL <code>NULL</code> is emitted
	 * for that value. In all other cases, the optString string, cut to at
	 * most <code>max</code> UTF-8 bytes, is set into the
	 * statement, and <code>getOptString</code> should be used to retrieve it.
	 * 
	 * @param stmt - a <code>JDBC statement</code>
	 * @param i -
	 *            the index of the column.
	 * @param optString -
	 *            an optional <code>String</code> object to set
	 * @param max maximum number of UTF-8 bytes allowed
	 * @throws SQLException
	 * @see #getOptString(ResultSet, int)
	 * @see #setOptCString(PreparedStatement, int, String, int)
	 * @see #setString(PreparedStatement, int, String)
	 */
	public static final void setOptString(PreparedStatement stmt, int i,
			String optString, int max) throws SQLException {
		if (optString == null) {
			setNull(stmt, i, Types.VARCHAR);
		} else {
			// trimToMaxNBytes bounds the UTF-8 size, so a multi-byte character that would straddle
			// max is dropped whole.
			setString(stmt, i, trimToMaxNBytes(optString, max));
		}
	}

	/**
	 * Static method to set an <code>optional String</code> into a JDBC
	 * <code>PreparedStatement</code>, for <code>CHAR</code>
	 * databases fields.
	 * <p>
	 * If the provided value is <code>null</code>, then an SQL
	 * <code>NULL</code> is emitted for that value. In all other cases, the
	 * optCString string is set into the statement, and
	 * <code>getOptCString</code> should be used to retrieve it.
	 * </p>
	 * 
	 * @param stmt - a <code>JDBC statement</code>
	 * @param i -
	 *            the index of the column.
	 * @param optCString -
	 *            an optional <code>String</code> value to set
	 * @throws SQLException
	 * @see #getOptCString(ResultSet, int)
	 * @see #setString(PreparedStatement, int, String)
	 */
	public static final void setOptCString(PreparedStatement stmt, int i,
			String optCString) throws SQLException {
		if (optCString == null) {
			// Null is bound with Types.CHAR for fixed-length columns.
			setNull(stmt, i, Types.CHAR);
		} else {
			setString(stmt, i, optCString);
		}
	}

	/**
	 * Static method to set an <code>optional String</code> into a JDBC
	 * <code>PreparedStatement</code>, for <code>CHAR</code>
	 * databases fields.
	 * 
	 * @param stmt - a <code>JDBC statement</code>
	 * @param i -
	 *            the index of the column.
	 * @param optCString -
	 *            an optional <code>String</code> value to set
	 * @param max maximum number of UTF-8 bytes allowed
	 * @throws SQLException
	 * @see #getOptCString(ResultSet, int)
	 * @see #setOptCString(PreparedStatement, int, String)
	 * @see #setString(PreparedStatement, int, String)
	 */
	public static final void setOptCString(PreparedStatement stmt, int i,
			String optCString, int max) throws SQLException {
		if (optCString == null) {
			setNull(stmt, i, Types.CHAR);
		} else {
			// Same byte-based cut as setOptString with max.
			setString(stmt, i, trimToMaxNBytes(optCString, max));
		}
	}

	/**
	 * Static method to set a <code>java.sql.Timestamp</code> into a
	 * JDBC <code>PreparedStatement</code>.
	 * 
	 * @param statement - a <code>JDBC statement</code>
	 * @param i -
	 *            the index of the column.
	 * @param t -
	 *            the date to set
	 * @throws SQLException
	 */
	public static final void setTimestamp(PreparedStatement statement, int i, Timestamp t)
			throws SQLException {
		LT.debug(CLASSNAME, "setTimestamp",
				String.valueOf(t));

		// No calendar is given, so the driver applies the JVM default zone, unlike
		// setGmtTimestamp.
		statement.setTimestamp(i, t);
	}

	/**
	 * Static method to set an optional <code>Timestamp</code> into a JDBC
	 * <code>PreparedStatement</code>. If the provided value is
	 * <code>null</code> , then an SQL <code>NULL</code> is emitted for that
	 * value. In all other cases, the value is set
	 * into the statement, and <code>getOptTimestamp</code> should be
	 * used to retrieve it.
	 * 
	 * @param stmt - a <code>JDBC statement</code>
	 * @param i -
	 *            the index of the column.
	 * @param optDate -
	 *            an optional <code>Timestamp</code> value to set
	 * @throws SQLException
	 * @see #getOptTimestamp(ResultSet, int)
	 * @see #setTimestamp(PreparedStatement, int, Timestamp)
	 */
	public static final void setOptTimestamp(PreparedStatement stmt, int i,
			Timestamp optDate) throws SQLException {
		// Null is bound as TIMESTAMP.
		if (optDate == null) {
			setNull(stmt, i, Types.TIMESTAMP);
		} else {
			setTimestamp(stmt, i, optDate);
		}
	}

	/**
	 * Static method to set an <code>Timestamp</code> as a date in Gmt time
	 * into a JDBC <code>PreparedStatement</code>; 
	 * <code>getGmtTimestamp</code> should be used to retrieve it.
	 * 
	 * @param stmt - a <code>JDBC statement</code>
	 * @param i -
	 *            the index of the column.
	 * @param d -
	 *            <code>Timestamp</code> w.r.t. Gmt time
	 * @throws SQLException
	 * @see #setOptGmtTimestamp(PreparedStatement, int, Timestamp)
	 * @see #getGmtTimestamp(ResultSet, int)
	 * @see PreparedStatement#setTimestamp(int, Timestamp, Calendar)
	 */
	public static final void setGmtTimestamp(PreparedStatement stmt, int i, Timestamp d)
		throws SQLException {
		// formatDate returns null for a null d, so the log call is harmless. The instant is
		// written as UTC wall-clock time via GMT_CAL and read back by getGmtTimestamp with the
		// same calendar.
		LT.debug(CLASSNAME, "setGmtTimestamp", formatDate(d));

		stmt.setTimestamp(i, d, GMT_CAL);
	}

	/**
	 * Static method to set an <code>Timestamp</code> as a date in Gmt time
	 * into a JDBC <code>PreparedStatement</code>. If the provided value is
	 * <code>null</code>, then an SQL <code>NULL</code> is emitted for that
	 * value. In all other cases, the <code>Timestamp</code> value is set
	 * into the statement, and <code>getOptGmtTimestamp</code> should be used
	 * to retrieve it.
	 * 
	 * @param stmt - a <code>JDBC statement</code>
	 * @param i -
	 *            the index of the column.
	 * @param optDate -
	 *            an optional <code>Timestamp</code> w.r.t. Gmt time
	 * @throws SQLException
	 * @see #getOptGmtTimestamp(ResultSet, int)
	 * @see #setGmtTimestamp(PreparedStatement, int, Timestamp)
	 * @see #setOptTimestamp(PreparedStatement, int, Timestamp)
	 */
	public static final void setOptGmtTimestamp(
			PreparedStatement stmt,
			int i,
			Timestamp optDate) throws SQLException {
		// Null is bound as TIMESTAMP; other values take the UTC path.
		if (optDate == null) {
			setNull(stmt, i, Types.TIMESTAMP);
		} else {
			setGmtTimestamp(stmt, i, optDate);

		}
	}

	/**
	 * Static method to set an <code>java.sql.Date</code> as a day in Gmt
	 * time into a <code>PreparedStatement</code>. A <code>null</code> value
	 * is set as SQL <code>NULL</code>.
	 * 
	 * @param statement - a <code>JDBC statement</code>
	 * @param i -
	 *             the index of the column.
	 * @param x -
	 *            a day to set
	 * @throws SQLException
	 * @see #getDay(ResultSet, int)
	 * @see PreparedStatement#setDate(int, java.sql.Date, Calendar)
	 */
	public static final void setGmtSqlDate(PreparedStatement statement, int i, java.sql.Date x)
			throws SQLException {
		LT.debug(CLASSNAME , "setGmtSqlDate",
				formatDay(x));
		
		// formatDay in the log line accepts null, so this branch is reached safely for a null x.
		if (x == null) {
			statement.setNull(i, Types.DATE);
		} else {
			// The calendar makes the driver take the day boundary in UTC, matching getDay.
			statement.setDate(i, x, GMT_CAL);
		}
	}
	
	/**
	 * Static method to extract an <code>java.sql.Time</code> from a JDBC
	 * <code>ResultSet</code> as a time in Gmt time.
	 * 
	 * @param rs - a <code>JDBC ResultSet</code>
	 * @param i -
	 *             the index of the column.
	 * @return the extracted time, or <code>null</code> if the value in the
	 * database was <code>NULL</code>.
	 * @throws SQLException
	 * @see #setGmtSqlTime(PreparedStatement, int, Time)
	 * @see ResultSet#getTime(int, Calendar)
	 */
	public static final Time getGmtSqlTime(ResultSet rs, int i)
		throws SQLException {
		// getTime returns null for SQL NULL, so no wasNull check is needed.
		return rs.getTime(i, GMT_CAL);
	}
	
	/**
	 * Static method to set an <code>java.sql.Time</code> as a time in Gmt time
	 * into a <code>PreparedStatement</code>. A <code>null</code> value
	 * is set as SQL <code>NULL</code>.
	 * 
	 * @param statement - a <code>JDBC statement</code>
	 * @param i -
	 *             the index of the column.
	 * @param x -
	 *            a time to set
	 * @throws SQLException
	 * @see #getGmtSqlTime(ResultSet, int)
	 * @see PreparedStatement#setTime(int, Time, Calendar)
	 */
	public static final void setGmtSqlTime(PreparedStatement statement, int i, Time x)
			throws SQLException {
		
		if (x == null) {
			statement.setNull(i, Types.TIME);
		} else {
			// Interprets the time of day in UTC through GMT_CAL.
			statement.setTime(i, x, GMT_CAL);
		}
	}

	/**
	 * Static method to set an <code>Short</code> into a JDBC
	 * <code>PreparedStatement</code>.
	 * 
	 * @param stmt - a <code>JDBC statement</code>
	 * @param i -
	 *            the index of the column.
	 * @param s -
	 *            a <code>Short</code>
	 * @throws SQLException
	 * @see #getShort(ResultSet, int)
	 * @see PreparedStatement#setShort(int, short)
	 * @see #setOptShort(PreparedStatement, int, Short)
	 */
	public static final void setShort(PreparedStatement stmt, int i,
			Short s) throws SQLException {
		LT.debug(CLASSNAME , "setShort",
				String.valueOf(s));

		// Unboxing a null Short throws NullPointerException; setOptShort handles null.
		stmt.setShort(i, s.shortValue());
	}

	/**
	 * Static method to set a <code>Short</code> into a JDBC
	 * <code>PreparedStatement</code>. If the provided value is
	 * <code>null</code>, then an SQL <code>NULL</code> is emitted for that
	 * value. In all other cases, the provided <code>Short</code> is set into
	 * the statement, and <code>getOptShort</code> should be used to retrieve
	 * it.
	 * 
	 * @param stmt - a <code>JDBC statement</code>
	 * @param i -
	 *            the index of the column.
	 * @param optShort -
	 *            an optional <code>Short</code> to set
	 * @throws SQLException
	 * @see #getOptShort(ResultSet, int)
	 * @see #setShort(PreparedStatement, int, Short)
	 */
	public static final void setOptShort(
			PreparedStatement stmt,
			int i,
			Short optShort) throws SQLException {
		if (optShort == null) {
			setNull(stmt, i, Types.SMALLINT);
		} else {
			// Binds directly instead of through setShort, so this path writes no debug log.
			stmt.setShort(i, optShort.shortValue());
		}
	}

	public static final void setFloat(PreparedStatement stmt, int i, float f)
			throws SQLException {
		LT.debug(CLASSNAME , "setFloat" ,
				String.valueOf(f));

		// The value is logged before it is bound.
		stmt.setFloat(i, f);
	}

	public static final void setOptFloat(PreparedStatement stmt, int i,
		Float optFloat) throws SQLException {

		if (optFloat == null) {
			// Null is bound as REAL, the SQL type matching a Java float.
			setNull(stmt, i, Types.REAL);
		} else {
			setFloat(stmt, i, optFloat.floatValue());
		}
	}

	/**
	 * Format and print a <code>Gmt Date</code>.
	 * 
	 * @param d - a <code>Date</code>
	 * @return a formatted and quoted <code>Gmt</code> <code>Date</code>
	 * @see #printDay(Date)
	 * @see #printString(String)
	 */
	public static String printGmtDate(Date d) {
		// Quoted so the text can go directly into SQL, for example as a BETWEEN operand.
		return "'" + formatDate(d) + "'";
	}

	/**
	 * Perform the dateTime formatting, with milliseconds, w.r.t. the <code>Gmt</code> format.
	 * 
	 * @param d - a <code>Date</code>
	 * @return the formatted <code>dateTime</code>
	 */
	public static synchronized String formatDate(Date d) {
		// Uses the UTC format with milliseconds; the class lock protects the shared
		// SimpleDateFormat.
		return (d == null) ? null : GMT_DATE_FORMAT.format(d);
	}
	
	/**
	 * Perform the dateTime formatting, without milliseconds, w.r.t. the <code>Gmt</code> format.
	 * 
	 * @param d - a <code>Date</code>
	 * @return the formatted <code>dateTime</code>
	 */
	public static synchronized String formatDateTime(Date d) {
		// Same as formatDate but seconds-precision, still in UTC.
		return (d == null) ? null : GMT_DATE_TIME_FORMAT.format(d);
	}
	
	/**
	 * Perform day formatting w.r.t. the <code>Gmt</code> format.
	 * 
	 * @param d - a <code>Date</code>
	 * @return the formatted day
	 */
	public static synchronized String formatDay(Date d) {
		// UTC day only; the day may differ from the local calendar day near midnight.
		return (d == null) ? null : GMT_DAY_FORMAT.format(d);
	}
	
	/**
	 * Perform the dateTime formatting, with milliseconds, without TZ transformation.
	 * 
	 * @param d - a <code>Date</code>
	 * @return the formatted <code>dateTime</code>
	 */
	public static synchronized String formatDateNoTZ(Date d) {
		// The DEFAULT formats never get a time zone, so they format in the JVM default zone
		// current at that moment.
		return (d == null) ? null : DEFAULT_DATE_FORMAT.format(d);
	}
	
	/**
	 * Perform the dateTime formatting, without milliseconds, without TZ transformation.
	 * 
	 * @param d - a <code>Date</code> 
	 * @return the formatted <code>dateTime</code>
	 */
	public static synchronized String formatDateTimeNoTZ(Date d) {
		// Default-zone text without milliseconds.
		return (d == null) ? null : DEFAULT_DATE_TIME_FORMAT.format(d);
	}
	
	/**
	 * Perform day formatting without TZ transformation.
	 * 
	 * @param d - a <code>Date</code>
	 * @return the formatted day
	 */
	public static synchronized String formatDayNoTZ(Date d) {
		// Default-zone day text.
		return (d == null) ? null : DEFAULT_DAY_FORMAT.format(d);
	}

	public static synchronized Timestamp parseTimestamp(String dateString) {

		try {
			// The fraction is everything after the last dot, so a string with no dot makes
			// substring throw, which the catch turns into IllegalArgumentException.
			int secIndex = dateString.lastIndexOf('.');

			String dateSec = dateString.substring(0, secIndex);
			String nano = dateString.substring(secIndex+1, dateString.length());
			// Right-pads the fraction to nine digits, so "5" becomes "500000000", i.e. 0.5
			// seconds, and "123" becomes 123 milliseconds as nanos.
			for (int i= nano.length(); i < 9; i++) {
				nano += '0';
			}
			// The date and seconds part is parsed in UTC; its milliseconds are zero, and setNanos
			// below supplies the whole fraction.
			java.sql.Timestamp res = new Timestamp(GMT_DATE_TIME_FORMAT.parse(dateSec).getTime());
			// A fraction with a non-digit throws NumberFormatException, which the catch does not
			// handle; it is itself an IllegalArgumentException, but it is not logged.
			res.setNanos(Integer.parseInt(nano));
			return res;
		} catch (ParseException | IndexOutOfBoundsException pe) {
			LT.error(CLASSNAME ,"parseTimestamp",pe);
			throw new IllegalArgumentException(
					"input not valid " + dateString);
		}

	}
	/**
	 * Parse a day string using the format yyyy-MM-dd w.r.t. Gmt time.
	 */
	public static synchronized Date parseDay(String dateString) {
		try {
			// A UTC day, so the result is that day's UTC midnight.
			return GMT_DAY_FORMAT.parse(dateString);
		} catch (ParseException pe) {
			LT.error(CLASSNAME ,"parseDay",pe);
			throw new IllegalArgumentException(
					"input not valid " + dateString);
		}
	}

	/**
	 * Remove the time of day (hours, minutes, seconds and milliseconds) from a
	 * given <code>Calendar</code> object.
	 * 
	 * @param cal - a <code>Calendar</code> object
	 */
	public static void removeTimeOfDay(Calendar cal) {
		// Sets the four fields in the calendar's own zone; the calendar recomputes its time when
		// it is next read.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Remove the time of day (hours, minutes, seconds and milliseconds) from a
	 * given <code>Date</code>.
	 * 
	 * @param date - a <code>Date</code>
	 */
	public static void removeTimeOfDay(Date date) {
		// Uses the JVM default zone and rewrites the argument in place; nothing is returned.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		DBUtility.removeTimeOfDay(cal);
		date.setTime(cal.getTime().getTime());
	}

	/**
	 * Remove the time of day (hours, minutes, seconds and milliseconds) from a
	 * given <code>Date</code>in UTC Timezone
	 * 
	 * @param date - a <code>Date</code>
	 */
	public static void removeTimeOfDayInUtcTimezone(Date date) {
		// Same in-place change as removeTimeOfDay(Date), but truncates to UTC midnight.
		TimeZone timezoneUTC = TimeZone.getTimeZone("UTC");
		Calendar cal = Calendar.getInstance(timezoneUTC);
		cal.setTime(date);
		DBUtility.removeTimeOfDay(cal);
		date.setTime(cal.getTime().getTime());
	}

	/**
	 * Clear the time of day (hours, minutes, seconds and milliseconds) from a
	 * given <code>Date</code>.
	 * 
	 * @param date - a <code>Date</code> to clear
	 * @return the cleared <code>Date</code>
	 */
	public static Date clearTimeOfDay(Date date) {
		// Unlike removeTimeOfDay, the argument is left unchanged and a new Date at UTC midnight is
		// returned.
		Calendar cal = Calendar.getInstance(TZ);
		cal.setTime(date);
		DBUtility.removeTimeOfDay(cal);
		return cal.getTime();
	}

	/**
	 * Compare two dates with day precision in the current default time zone:
	 * ie. without checking the time of day (hours, minutes and seconds and
	 * milliseconds).
	 * 
	 * @param date1 - first <code>Date</code>
	 * @param date2 - <code>Date</code> to compare
	 * @return the value <em>0</em> if the two dates have the same day; a
	 *         value less than <em>0</em> if date1 day is before the day2; and
	 *         a value greater than <em>0</em> if date1 day is after the day2.
	 */
	public static int compareDatesWithDayPrecision(Date date1, Date date2) {
		// Day boundaries come from the JVM default zone, so the outcome can change with the host's
		// zone.
		return compareDatesWithDayPrecision(TimeZone.getDefault(), date1, date2);
	}

	/**
	 * Compare two dates with day precision: ie. without checking the time of
	 * day (hours, minutes and seconds and milliseconds).
	 * 
	 * @param tz - <code>TimeZone</code> of the day
	 * @param date1 - first <code>Date</code>
	 * @param date2 - <code>Date</code> to compare
	 * @return the value <em>0</em> if the two dates have the same day; a
	 *         value less than <em>0</em> if date1 day is before the day2; and
	 *         a value greater than <em>0</em> if date1 day is after the day2.
	 */
	public static int compareDatesWithDayPrecision(
												TimeZone tz,
												Date date1, Date date2) {
		// One calendar is reused: year and day-of-year of date1 are saved before setTime(date2)
		// overwrites them.
		Calendar cal = Calendar.getInstance(tz);
		int res;
		cal.setTime(date1);
		Integer year = new Integer(cal.get(Calendar.YEAR));
		Integer day = new Integer(cal.get(Calendar.DAY_OF_YEAR));
		cal.setTime(date2);
		// Day-of-year is compared only within the same year; across years the year decides. Day
		// 365 of one year against day 1 of the next gives a negative result even though 365 > 1.
		if (year.equals(new Integer(cal.get(Calendar.YEAR)))) {
			res = day.compareTo(new Integer(cal.get(Calendar.DAY_OF_YEAR)));
		} else {
			// Integer.compareTo yields -1, 0 or 1, not the distance between the days.
			res = year.compareTo(new Integer(cal.get(Calendar.YEAR)));
		}
		return res;
	}

	/**
	 * Format and print a day.
	 * 
	 * @param d - a <code>Date</code>
	 * @return a formatted and quoted (' ') day.
	 * @see #printGmtDate(Date)
	 * @see #printString(String)
	 * @see #formatDay(Date)
	 * @see #parseDay(String)
	 */
	public static final String printDay(Date d) {
		// A null date gives the text 'null' in quotes, in the same way as printGmtDate.
		return "'" + formatDay(d) + "'";
	}

	/**
	 * Escape a <code>String</code> to be serialized in a DBMS by doubling
	 * each apostrophe it contains.
	 * 
	 * @param s -
	 *           a <code>String</code> to escape.
	 * @return the escaped <code>String</code>, not enclosed in quotes.
	 * @see #printDay(Date)
	 * @see #printGmtDate(Date)
	 */
	public static final String printString(String s) {
		// With no apostrophe the input is returned as it is. A null s throws NullPointerException.
		int index = s.indexOf(APO);
		if (index == -1) {
			return s;
		}

		// The initial capacity allows for one extra character; more apostrophes just let the
		// buffer grow.
		StringBuffer buffer = new StringBuffer(s.length() + 1);
		int offset = 0;

		// each apostrophe is written once here and once more with the next chunk
		while (index != -1) {
			buffer.append(s.substring(offset, index));
			buffer.append(APO);
			offset = index;
			index = s.indexOf(APO, index + 1);
		}
		// Appends the tail from the last apostrophe on. For example it's becomes it''s: "it", an
		// apostrophe, then the tail "'s".
		buffer.append(s.substring(offset));

		return buffer.toString();
	}

	/**
	 * Print a maximum date and time suitable for the target DBMS type. This
	 * method is used for internal repository needs.
	 * 
	 * @return the <code>String</code> representation of a maximum date and
	 *         time
	 */
	public static final String printMaxTimestamp() {
		// The text is produced by the provider.
		return provider.printMaxTimestamp();
	}

	/**
	 * Print a minimum date and time suitable for the target DBMS type. This
	 * method is used for internal repository needs.
	 * 
	 * @return the <code>String</code> representation of a minimum date and
	 *         time
	 */
	public static final String printMinTimestamp() {
		// The text is produced by the provider.
		return provider.printMinTimestamp();
	}

	/**
	 * Adds time to existing timestamp.
	 * 
	 * @param ts given timestamp to modify
	 * @param days - number of days, see <code>Calendar</code>
	 * @param hours- number of hours, 12hours format, can be negative
	 * @param minutes - number of mins
	 * @return new timestamp object
	 * @see Timestamp
	 */
	public static final Timestamp addTime(Timestamp ts, int days, int hours, int minutes) {

		// The calendar works in UTC, so adding hours never meets a daylight-saving jump.
		// Calendar.HOUR in add counts plain hours, so 25 hours moves a day and an hour.
		GregorianCalendar cal = new GregorianCalendar(DBUtility.TZ);
		cal.setTime(ts);
		cal.add(GregorianCalendar.DATE, days);
		cal.add(GregorianCalendar.HOUR, hours);
		cal.add(GregorianCalendar.MINUTE, minutes);
		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Adds time to existing timestamp. Acceptable values of parameters can be
	 * negative or positive.
	 * 
	 * @param ts given timestamp to modify
	 * @param days - fields of timestamp object: see
	 *            <code>Calendar.DATE</code>, can be negative
	 * @param hours - see <code>Calendar.HOUR</code>
	 * @param minutes - see <code>Calendar.MINUTE</code>
	 * @param seconds - see <code>Calendar.SECOND</code>, can be negative
	 * @param miliseconds - see <code>Calendar.MILLISECOND</code>
	 * @return - new Timestamp object
	 * @see Timestamp
	 */
	public static final Timestamp addTime(Timestamp ts, int days, int hours,
			int minutes, int seconds, int miliseconds) {
		GregorianCalendar cal = new GregorianCalendar(DBUtility.TZ);
		cal.setTime(ts);
		// Fields are added in order days, hours, minutes, seconds, milliseconds, and each add
		// carries into larger fields, so 90 minutes moves 1 hour 30 minutes.
		cal.add(GregorianCalendar.DATE, days);
		cal.add(GregorianCalendar.HOUR, hours);
		cal.add(GregorianCalendar.MINUTE, minutes);
		cal.add(GregorianCalendar.SECOND, seconds);
		cal.add(GregorianCalendar.MILLISECOND, miliseconds);
		// The Timestamp is rebuilt from milliseconds, so nanos below a millisecond in ts are not
		// carried over.
		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Adds time to existing date. Acceptable values of parameters can be
	 * negative or positive.
	 * 
	 * @param date - date object to modify
	 * @param days - fields of date object: see
	 *            <code>Calendar.DATE</code>, can be negative
	 * @param hours - see <code>Calendar.HOUR</code>
	 * @param minutes - see <code>Calendar.MINUTE</code>
	 * @return - new date object
	 */
	public static final Date addTime(Date date, int days,
			int hours, int minutes) {
		// Same arithmetic as the Timestamp overload, returning a plain Date.
		GregorianCalendar cal = new GregorianCalendar(DBUtility.TZ);
		cal.setTime(date);
		cal.add(GregorianCalendar.DATE, days);
		cal.add(GregorianCalendar.HOUR, hours);
		cal.add(GregorianCalendar.MINUTE, minutes);
		return cal.getTime();
	}

	/**
	 * Adds time to existing date. Acceptable values of parameters can be
	 * negative or positive.
	 * 
	 * <p>
	 * It is similar to {@link #addTime(Date,int,int,int)} except that it
	 * also shifts years and months.
	 * </p>
	 * 
	 * @return The new date corresponding to the item modified by the shifted
	 *         value.
	 */
	public static final Date addTime(
														Date date,
														int years,
														int months,
														int days,
														int hours,
														int minutes) {
		// Years are added before months and days, and month addition clamps to the month's length:
		// day 31 plus one month in a 30-day month gives day 30, and adding days afterwards starts
		// from there.
		GregorianCalendar cal = new GregorianCalendar(DBUtility.TZ);
		cal.setTime(date);
		cal.add(GregorianCalendar.YEAR, years);
		cal.add(GregorianCalendar.MONTH, months);
		cal.add(GregorianCalendar.DATE, days);
		cal.add(GregorianCalendar.HOUR, hours);
		cal.add(GregorianCalendar.MINUTE, minutes);
		return cal.getTime();
	}
	/**
	 * Makes timestamp from date and pads the sub-millisecond nanoseconds
	 * to their max value
	 *   
	 * @param d date to convert
	 * @return timestamp from date with "max" nanoseconds
	 */
	public static Timestamp padDateToTimestampWith9s(Date d) {
		// A Timestamp from milliseconds has nanos equal to millis times 1,000,000.
		Timestamp t = new Timestamp(d.getTime());
		// Adding 999,999 fills the sub-millisecond digits, so 123 ms becomes 123,999,999 nanos,
		// the last instant of that millisecond; the sum stays below 1,000,000,000.
		t.setNanos(1000000 - 1 + t.getNanos());
		return t;
	}

	/**
	 * Static method to set a <code>String</code> as a
	 * <code>CHAR</code> into a JDBC <code>PreparedStatement</code>.
	 * 
	 * @param stmt - a <code>JDBC statement</code>
	 * @param i -
	 *            the index of the column.
	 * @param s -
	 *            the <code>String</code> representation to set
	 * @throws SQLException
	 * @see #getChar(ResultSet, int)
	 * @see PreparedStatement#setString(int, String)
	 */
	public static final void setChar(PreparedStatement stmt, int i, String s)
			throws SQLException {
		LT.debug(CLASSNAME , "setChar",
				s);

		// Leading and trailing blanks are trimmed before binding; a null s throws
		// NullPointerException.
		stmt.setString(i, s.trim());
	}

	/**
	 * Static method to set an optional <code>String</code> as a
	 * <code>CHAR</code> into a JDBC <code>PreparedStatement</code>.
	 * 
	 * @param stmt - a <code>JDBC statement</code>
	 * @param i -
	 *            the index of the column.
	 * @param s -
	 *            an optional <code>String</code> representation to set
	 * @throws SQLException
	 * @see #getOptChar(ResultSet, int)
	 * @see PreparedStatement#setString(int, String)
	 */
	public static final void setOptChar(PreparedStatement stmt, int i,
			String s) throws SQLException {
		LT.debug(CLASSNAME , "setOptChar",
				s);

		if (s == null) {
			// Null is bound as VARCHAR, not CHAR, even though this is the CHAR setter.
			stmt.setNull(i, Types.VARCHAR);
		} else {
			stmt.setString(i, s.trim());
		}
	}

	/**
	 * Static method to retrieve a <code>String</code> from a JDBC
	 * <code>ResultSet</code> extracted from <code>CHAR</code> databases
	 * fields.
	 * 
	 * @param rs - a <code>JDBC ResultSet</code>
	 * @param i -
	 *               the index of the column.
	 * @return a new <code>String</code> object representing the extracted
	 *         value, trimmed.
	 * @throws SQLException
	 * @see #setChar(PreparedStatement, int, String)
	 * @see #getOptChar(ResultSet, int)
	 * @see ResultSet#getString(int)
	 */
	public static final String getChar(ResultSet rs, int i) throws SQLException {
		// SQL NULL makes trim throw NullPointerException; getOptChar covers nullable columns.
		return rs.getString(i).trim();
	}

	/**
	 * Static method to retrieve an optional <code>String</code> from a JDBC
	 * <code>ResultSet</code> extracted from <code>CHAR</code> databases
	 * fields.
	 * 
	 * @param rs - a <code>JDBC ResultSet</code>
	 * @param i -
	 *              the index of the column.
	 * @return a new <code>String</code> object representing the extracted
	 *         value, trimmed, or <code>null</code>.
	 * @throws SQLException
	 * @see #setOptChar(PreparedStatement, int, String)
	 * @see #getChar(ResultSet, int)
	 * @see ResultSet#getString(int)
	 * @see ResultSet#wasNull()
	 */
	public static final String getOptChar(ResultSet rs, int i) throws SQLException {
		// Checks for NULL first, then trims both ends like getChar.
		String ret = rs.getString(i);
		if (rs.wasNull()) return null;
		return ret.trim();
	}

	/**
	 * Static method to set a <code>java.util.Date</code> serialized as a
	 * DateTime, shifted by the local time zone offset, into a JDBC
	 * <code>PreparedStatement</code>.
	 * 
	 * @param statement
	 * @param i
	 * @param x
	 * @throws SQLException
	 * @see #getDbTimestamp(Date)
	 */
	public static final void setDateTime(PreparedStatement statement, int i, Date x)
			throws SQLException {

		// Logs the UTC text of the original date, before the shift below.
		LT.debug(CLASSNAME , "setDateTime", formatDate(x));
		// Get timestamp w.r.t. the TZ and save it
		Timestamp st = getDbTimestamp(x);
		// No calendar is passed, so the driver applies its default zone to the shifted value.
		statement.setTimestamp(i, st);
	}

	/**
	 * Static method to set an optional <code>java.util.Date</code>
	 * serialized as a DateTime into a JDBC
	 * <code>PreparedStatement</code>. A <code>null</code> value is set
	 * as SQL <code>NULL</code>.
	 * 
	 * @param statement - a <code>JDBC statement</code>
	 * @param i -
	 *            the index of the column.
	 * @param a -
	 *            the optional <code>java.util.Date</code> to set
	 * @throws SQLException
	 * @see #getDbDate(Timestamp)
	 * @see #setDateTime(PreparedStatement, int, Date)
	 */
	public static final void setOptDateTime(
								PreparedStatement statement, int i, Date a)
			throws SQLException {
		LT.debug(CLASSNAME , "setOptDateTime",
				formatDate(a));

		// Null is bound as TIMESTAMP; other values take the shifted path of setDateTime.
		if (a == null) {
			statement.setNull(i, Types.TIMESTAMP);
		} else {
			DBUtility.setDateTime(statement, i, a);
		}
	}

	/**
	 * Static method to extract a <code>java.util.Date</code>
	 * serialized as a DateTime from a JDBC
	 * <code>ResultSet</code>.
	 * 
	 * @param rs - a <code>JDBC ResultSet</code>
	 * @param i -
	 *            the index of the column.
	 * @return a new <code>java.util.Date</code> object representing the
	 *         extracted dateTime value. If the column was
	 *         <code>null</code> in the database, then Java <code>null</code> 
	 *         is returned.
	 * @throws SQLException
	 * @see #getOptDateTime(ResultSet, int)
	 */
	public static final Date getDateTime(ResultSet rs, int i) throws SQLException {
		// We are sure that the returned date w.r.t. DB is w.r.t. the TZ  
		Timestamp st = rs.getTimestamp(i);

		// getDbDate returns null for a null timestamp, so NULL gives null here too.
		return getDbDate(st);
	}

	/**
	 * Static method to extract an optional <code>java.util.Date</code>
	 * serialized as a DateTime from a JDBC <code>ResultSet</code>.
	 * 
	 * @param rs - a <code>JDBC ResultSet</code>
	 * @param i -
	 *            the index of the column.
	 * @return a new <code>java.util.Date</code> object representing the
	 *         extracted value. If the date is null in the database, then
	 *         <code>null</code> is returned.
	 * @throws SQLException
	 * @see #getDateTime(ResultSet, int)
	 */
	public static final Date getOptDateTime(ResultSet rs, int i) 
                                            throws SQLException {
		// We are sure that the returned date w.r.t. DB is w.r.t. the TZ  
		Timestamp st = rs.getTimestamp(i);
		// Checks NULL before shifting.
		if (rs.wasNull()) return null;

		return getDbDate(st);
	}

	/**
	 * Transformation of a <code>Date</code> in Timestamp w.r.t. the internal
	 * representation adopted by RDBMS: the date is shifted back by the
	 * local time zone offset (daylight saving included).
	 * 
	 * @param d - a <code>Date</code>
	 * @return the same <code>Date</code> value corrected for internal Timestamp
	 *         representation in local Zone, or <code>null</code>.
	 */
	@Deprecated
	public static final Timestamp getDbTimestamp(Date d) {
		
		if (d == null) return null;

		// Subtracts the default zone's offset for d. With a +1 hour raw offset during daylight
		// saving, 7,200,000 ms are subtracted; getDbDate adds them back.
		return new Timestamp(d.getTime() - getMillisOffsetToTimestamp(d));
	}
	

	/**
	 * Inverse of {@link #getDbTimestamp(Date)}: the timestamp is shifted
	 * forward by the local time zone offset (daylight saving included).
	 */
	@Deprecated
	public static final Date getDbDate(Timestamp t) {
		if (t == null) return null;

		// Adds the default zone's offset for t, reversing getDbTimestamp apart from near
		// daylight-saving changes, where the two offset methods test different instants.
		return new Date(t.getTime() + getMillisOffsetToDate(t));
	}

	/**
	 * @return begin of Timestamp t day that zeros hours, minutes and seconds, in Gmt Calendar
	 */
	public static final Timestamp getTime00(Timestamp t){
		// Null gives null. The result is midnight of t's day in the zone of the calendar from
		// TimeManager.getGmtCalendar.
		if (t == null) return null;
		

		Calendar cal = TimeManager.getGmtCalendar();
		cal.setTimeInMillis(t.getTime());

		cal.get(Calendar.DATE);

		// Minute, second, hour of day and millisecond are zeroed and the date fields kept, so
		// getTimeInMillis gives the start of that day.
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return  new Timestamp(cal.getTimeInMillis());
	}
	
	/**
	 * @return noon of Timestamp t day with zero minutes and seconds, in Gmt Calendar
	 */
	public static final Timestamp getTime12(Timestamp t){
		// Same as getTime00 except that the hour of day is set to 12.
		if (t == null) return null;
		

		Calendar cal = TimeManager.getGmtCalendar();
		cal.setTimeInMillis(t.getTime());

		cal.get(Calendar.DATE);

		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		// Hour 12 with zero minutes, seconds and milliseconds gives noon of the same day in that
		// calendar's zone.
		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MILLISECOND, 0);
		return  new Timestamp(cal.getTimeInMillis());
	}
	
	/**
	 * Static method to set a <code>java.util.Date</code> as a day w.r.t.
	 * Gmt time into a JDBC <code>PreparedStatement</code>.
	 * 
	 * @param statement - a <code>JDBC statement</code>
	 * @param i -
	 *             the index of the column.
	 * @param x -
	 *             a <code>java.util.Date / java.sql.Timestamp</code>
	 * @throws SQLException
	 */
	public static final void setDay(PreparedStatement statement, int i, Date x)
			throws SQLException {

		LT.debug(CLASSNAME , "setDay", formatDay(x));

		// A null x throws NullPointerException here, after the log line; setOptDay binds null
		// instead.
		java.sql.Date t = new java.sql.Date(x.getTime());
		// The calendar makes the driver take the day in UTC, which getDay reads back with the same
		// calendar.
		statement.setDate(i, t, GMT_CAL);
	}

	/**
	 * Static method to set an optional <code>java.util.Date</code>
	 * as a day w.r.t. Gmt time into a JDBC <code>PreparedStatement</code>.
	 * If the provided value
	 * is <code>null</code>, then an SQL <code>NULL</code> is emitted for that
	 * value. In all other cases, the value is set
	 * into the statement, and <code>getOptDay</code> should be used to
	 * retrieve it.
	 * 
	 * @param stmt - a <code>JDBC statement</code>
	 * @param i -
	 *            the index of the column.
	 * @param x -
	 *            the <code>java.util.Date</code> to set
	 * @throws SQLException
	 * @see #getDay(ResultSet, int)
	 * @see #getOptDay(ResultSet, int)
	 * @see PreparedStatement#setDate(int, java.sql.Date, Calendar)
	 */
	public static final void setOptDay(PreparedStatement stmt, int i,
			Date x) throws SQLException {

		LT.debug(CLASSNAME , "setOptDay", formatDay(x));

		if (x == null) {
			// Null is bound as DATE.
			stmt.setNull(i, Types.DATE);
		} else {
			DBUtility.setDay(stmt, i, x);
		}
	}

	/**
	 * Static method to retrieve a <code>java.util.Date</code> day w.r.t.
	 * Gmt time from a JDBC <code>ResultSet</code>.
	 * 
	 * @param rs - a <code>JDBC ResultSet</code>
	 * @param i -
	 *              the index of the column.
	 * @return a new <code>Date</code> object representing the extracted value
	 *         or <code>null</code>.
	 * @throws SQLException
	 * @see #getDateTime(ResultSet, int)
	 * @see #getOptDay(ResultSet, int)
	 * @see ResultSet#getDate(int, Calendar)
	 */
	public static final Date getDay(ResultSet rs, int i) throws SQLException {
		// Read through GMT_CAL, then copied into a plain java.util.Date so callers do not get the
		// java.sql.Date subtype.
		java.sql.Date ret = rs.getDate(i, GMT_CAL);
		return (ret == null) ? null : new Date(ret.getTime());
	}

	/**
	 * Static method to retrieve an optional <code>java.util.Date</code>
	 * day w.r.t. Gmt time from a JDBC <code>ResultSet</code>.
	 * 
	 * @param rs - a <code>JDBC ResultSet</code>
	 * @param i -
	 *              the index of the column.
	 * @return a new optional <code>Date</code> object representing the
	 *         extracted value or <code>null</code>.
	 * @throws SQLException
	 * @see #getDay(ResultSet, int)
	 * @see #getDateTime(ResultSet, int)
	 * @see ResultSet#getDate(int, Calendar)
	 * @see ResultSet#wasNull()
	 */
	public static final Date getOptDay(ResultSet rs, int i) throws SQLException {
		// wasNull is checked right after getDate, before the value is used.
		java.sql.Date ret = rs.getDate(i, GMT_CAL);
		if (rs.wasNull()) return null;
		return new Date(ret.getTime());
	}

	/**
	 * Serialize a <code>String</code> to DB as a character stream, suitable
	 * for <code>CLOB</code> columns.
	 * 
	 * @param statement - a <code>JDBC statement</code>
	 * @param i -
	 *            the index of the column.
	 * @param s -
	 *            a <code>String</code> value
	 * @throws SQLException
	 * @see #getClobAsString(ResultSet, int)
	 * @see PreparedStatement#setCharacterStream(int, java.io.Reader, int)
	 * @see #setOptClobFromString(PreparedStatement, int, String)
	 */
	public static final void setClobFromString(PreparedStatement statement, int i, String s)
			throws SQLException {
		LT.debug(CLASSNAME , "setClobFromString",
				s);

		// The whole string is written to the debug log first.
		StringReader r = new StringReader(s);
		// The stream length is given in characters, which is what setCharacterStream expects; a
		// null s throws NullPointerException at the reader.
		statement.setCharacterStream(i, r, s.length());
	}

	/**
	 * Serialize an optional <code>String</code> to DB as a character stream.
	 * If the provided value is
	 * <code>null</code>, then an SQL <code>NULL</code> is emitted for that
	 * value. In all other cases, the input string is set into the statement,
	 * and <code>getOptClobAsString</code> should be used to retrieve
	 * it.
	 * 
	 * @param statement - a <code>JDBC statement</code>
	 * @param i -
	 *            the index of the column.
	 * @param s -
	 *            an optional string value to set
	 * @throws SQLException
	 * @see #getOptClobAsString(ResultSet, int)
	 * @see #setClobFromString(PreparedStatement, int, String)
	 */
	public static final void setOptClobFromString(PreparedStatement statement, int i, String s)
			throws SQLException {
		LT.debug(CLASSNAME , "setOptClobFromString", s);

		if (s == null) {
			// Null is bound as CLOB.
			statement.setNull(i, Types.CLOB);
		} else {
			setClobFromString(statement, i, s);
		}
	}

	/**
	 * The retriever for a <code>String</code> stored via
	 * <code>setClobFromString</code> method or directly via a JDBC
	 * <code>CLOB</code> object.
	 * 
	 * @param rs - a <code>JDBC ResultSet</code>
	 * @param i -
	 *            the index of the column.
	 * @return the extracted string value.
	 * @throws SQLException
	 * @see #setClobFromString(PreparedStatement, int, String)
	 * @see #getOptClobAsString(ResultSet, int)
	 * @see ResultSet#getClob(int)
	 */
	public static final String getClobAsString(ResultSet rs, int i)
			throws SQLException {
		// A NULL column makes getClob return null, so the next line throws NullPointerException;
		// getOptClobAsString handles NULL.
		Clob clob = rs.getClob(i);
		// Clob positions start at 1. The length is cast to int, so the whole value is read in one
		// string.
		return clob.getSubString(1L, (int) clob.length());
	}

	/**
	 * The optional retriever for a <code>String</code> stored via
	 * <code>setClobFromString</code> method or directly via a JDBC
	 * <code>CLOB</code> object. If the column value is 
	 * <code>null</code> in the database, then
	 * Java <code>null</code> value is returned.
	 * 
	 * @param rs - a <code>JDBC ResultSet</code>
	 * @param i -
	 *              the index of the column.
	 * @return a new <code>String</code> object representing the extracted
	 *         value or <code>null</code>.
	 * @throws SQLException
	 * @see #getClobAsString(ResultSet, int)
	 * @see #setOptClobFromString(PreparedStatement, int, String)
	 * @see ResultSet#getClob(int)
	 * @see ResultSet#wasNull()
	 */
	public static final String getOptClobAsString(ResultSet rs, int i)
			throws SQLException {
		// wasNull is checked right after getClob and before the Clob is used.
		Clob clob = rs.getClob(i);
		String ret = null;

		if (!rs.wasNull()) { 
			ret = clob.getSubString(1L, (int) clob.length());
		}

		return ret;
	}

	///////////////////        BLOB Methods       //////////////////
	
	/** Set a BLOB value using a sequence of bytes. */
	public static final void setBlob(PreparedStatement statement, int i, byte[] bytes)
			throws SQLException {

		LT.debug(CLASSNAME , "setBlob" , "Setting BLOB object");
		// The bytes go through setBytes rather than a Blob object.
		statement.setBytes(i, bytes);
	}

	/** 
	 * Set an optional BLOB value using a sequence of bytes. If
	 * <code>bytes</code> is <code>null</code>, then an SQL <code>NULL</code>
	 * is emitted for that value. In all other cases, the <code>byte[]</code> 
	 * value is set into the statement.
	 */
	public static final void setOptBlob(PreparedStatement statement, int i, byte[] bytes)
			throws SQLException {

		LT.debug(CLASSNAME , "setOptBlob" , "Setting BLOB object");
		
		if (bytes == null) {
			// Null is bound as BLOB.
			statement.setNull(i, Types.BLOB);
		} else {
			setBlob(statement, i, bytes);
		}
	}
	
	/** Returns the BLOB column as a binary stream. */
	public static final InputStream getBlobAsBinaryStream(ResultSet rs, int i) 
			throws SQLException {

		// A NULL column gives a null Blob and a NullPointerException on the next line.
		Blob blob = rs.getBlob(i);
		return blob.getBinaryStream();
	}

	/** Returns the whole BLOB column as a byte array. */
	public static final byte[] getBlob(ResultSet rs, int i) throws SQLException {
		Blob blob = rs.getBlob(i);
		// Reads from position 1 for the full length, cast to int, into one array.
		return blob.getBytes(1L, (int)blob.length());
	}

	/**
	 * Adds the current parameter set of a prepared statement to its batch,
	 * which is sent by <code>sendBatchUpdate</code>.
	 * 
	 * @param statement - an open <code>java.sql.PreparedStatement</code>
	 * @throws SQLException
	 * @see #sendBatchUpdate(PreparedStatement)
	 */
	public static void addBatchUpdate(PreparedStatement statement)
		throws SQLException {

		// Only queues the current parameters; nothing reaches the database until sendBatchUpdate,
		// and the caller sets the parameters again before the next addBatch.
		statement.addBatch();
	}
	
	/**
	 * How much gmt offset should I add to 
	 *  a java date to get a corresponding DB timestamp
	 *  Timestamps are serialized w.r.t. local time (with daylight saving)
	 * @param d a date
	 * @return milliseconds offset
	 */
	private static final long getMillisOffsetToTimestamp(Date d) {
		// Read on every call, so a change to the JVM default zone takes effect at once.
		TimeZone tz = TimeZone.getDefault();
		long offset = tz.getRawOffset();
		// Daylight saving is tested at d minus the raw offset, as an estimate of the local
		// wall-clock instant.
		Date correctedDate = new Date(d.getTime() - offset);
		if (tz.useDaylightTime() && tz.inDaylightTime(correctedDate)) {
			// daylight saving is assumed to be one hour
			offset += 3600000;
		}
		// Example: raw offset +1 hour during daylight saving gives 7,200,000 ms; in winter
		// 3,600,000 ms.
		return offset;
	}

	/**
	 * How much gmt offset should I add to a
	 *  DB timestamp to get a java date
	 *  Timestamps are serialized w.r.t. local time (with daylight saving)
	 * @param t a DB timestamp
	 * @return milliseconds offset
	 */
	private static final long getMillisOffsetToDate(Timestamp t) {
		// Same offset computation as getMillisOffsetToTimestamp.
		TimeZone tz = TimeZone.getDefault();
		long offset = tz.getRawOffset();
		// Here daylight saving is tested at t itself, with no correction.
		if (tz.useDaylightTime() && tz.inDaylightTime(t)) {
			// daylight saving is assumed to be one hour
			offset += 3600000;
		}
		return offset;
	}
	
	/**
	 * Summarizes executeBatch results at debug level only.
	 */
	public static void logBatchUpdate(int[] result) {

		int countUpdate = 0;
		int countWrong = 0;
	    int countNothing = 0;
		int countUnknown = 0;

		
		// Positive entries are summed as rows, 0 counts a statement that changed nothing, and the
		// two Statement constants are tallied separately. Example {2, 0, SUCCESS_NO_INFO, 3} logs
		// updates=5, nothing=1, Unknown=1, wrong=0.
		for (int i =0; i < result.length; i++) {
			if (result[i] > 0) {
				countUpdate += result[i];
			} else if (result[i] == 0) {
				countNothing++;
			} else if (result[i] == Statement.SUCCESS_NO_INFO) {
				countUnknown++;
			} else if (result[i] == Statement.EXECUTE_FAILED) {
				countWrong++;
			}
		}
		
LT.debug(CLASSNAME, "logBatchUpdate",
				"Batch result: updates=" + countUpdate
						+ ", nothing=" + countNothing
						+ ", Unknown=" + countUnknown
						+ ", wrong=" + countWrong);
	}
	
    /** 
     * Finds the column index or null 
     * if the named column doesn't exist in the result set. 
     * @param rs
     * @param column the column name
     * @return the column number or null if it doesn't exist
     * @throws SQLException for any other database error.
     */
	public static final Integer findOptColumnIndex(ResultSet rs, String column) throws SQLException {
		
		// Stays null unless findColumn succeeds.
		Integer index = null ;
	    try {
			// findColumn throws SQLException for an unknown label instead of returning a marker
			// value, so absence is detected through the SQLState.
			final int columnIndex = rs.findColumn(column);
	    	index = new Integer(columnIndex);
	    }catch (SQLException sqle) {
	    	// The SQLState is compared with the two column-not-found codes.
	    	final String sqlState = sqle.getSQLState();
	    	if (sqle == null)
                throw sqle;
            // Either code means the column is absent, and null is returned; any other state is
            // rethrown unchanged.
            if (JDBC_SQL_STATE_COLUMN_NOT_FOUND_1.equals(sqlState) || 
            	JDBC_SQL_STATE_COLUMN_NOT_FOUND_2.equals(sqlState)) {
                return index; //null 
            }
            else {
                throw sqle;
            }
	    }
	    
	    return index ;
	}

	/**
	 * Static method to retrieve an <code>int</code> from a JDBC 
	 * <code>ResultSet</code>. If the value in DB is <code>null</code> returns
	 * a default value <code>defaultNotNull</code>.
	 * 
	 * @param rs - a <code>JDBC ResultSet</code>
	 * @param i -
	 *               the index of the column.
	 * @param defaultNotNull - use it is DB value is <code>null</code>
	 * @return the extracted value.
	 * @throws SQLException
	 * @see #getOptInteger(ResultSet, int)
	 * @see #setOptInteger(PreparedStatement, int, Integer)
	 */
	public static int getNotNullInteger(ResultSet rs, int i, int defaultNotNull)
			throws SQLException {
		// getOptInteger tells NULL apart from 0, so a stored 0 returns 0 rather than the default.
		Integer ret = getOptInteger(rs, i);

		if (ret == null) {
			return defaultNotNull;
		} else {
			return ret.intValue();
		}
	}
	
	/**
	 * Static method to retrieve an <code>int</code> from a JDBC 
	 * <code>ResultSet</code>. If the value equals <code>toBeReplaced</code>,
	 * <code>replacement</code> is returned instead.
	 * 
	 * @param rs - a <code>JDBC ResultSet</code>
	 * @param i -
	 *               the index of the column.
	 * @param toBeReplaced - value to replace
	 * @param replacement - value returned in place of <code>toBeReplaced</code>
	 * @return the extracted value, possibly replaced.
	 * @throws SQLException
	 * @see #getInteger(ResultSet, int)
	 */
	public static int getIntegerReplacingValue(ResultSet rs, int i, int toBeReplaced, int replacement)
			throws SQLException {
		// getInteger reads NULL as 0.
		int ret = getInteger(rs, i);

		// Because NULL reads as 0, toBeReplaced 0 replaces both stored zeros and NULLs.
		if (ret == toBeReplaced) {
			return replacement;
		} else {
			return ret;
		}
	}

	/** Find out whether two dates fall on same day */
	public static boolean isSameDay(Date d1, Date d2) {
		// Either date null gives false.
		boolean result = false;
		if (d1 == null || d2 == null)
			return result;
		// Both calendars use the JVM default zone, so the answer depends on the host's zone.
		Calendar cal1 = Calendar.getInstance(); 
		cal1.setTime(d1);
		Calendar cal2 = Calendar.getInstance(); 
		cal2.setTime(d2);
		// Same year and same day-of-year means the same calendar day.
		if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
				cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) {
			result = true;
		}
		return result;
	}
	
    /**
     * Cuts a String so that its UTF-8 encoding takes no more than
     * <code>byteNum</code> bytes. A character split by the cut
     * is omitted.
     * @param input the string to shorten
     * @param byteNum max number of UTF-8 bytes
     * @return the same string, if <code>byteNum</code> bytes are enough
     * to store it, or its longest prefix that fits
     */
	public static String trimToMaxNBytes(String input, int byteNum) {
		String s;
		try {
			// Encodes the whole string once to count its UTF-8 bytes.
			byte[] buf = input.getBytes("UTF-8");
			// If the encoding fits, the original string is returned and no new string is built.
			if (byteNum >= buf.length) {
				return input;
			}
			// Decodes the first byteNum bytes; a multi-byte character cut in half decodes to
			// U+FFFD at the end.
			s = new String(buf, 0, byteNum, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// should never happen
			s = input.substring(0, byteNum / 3);
			return s;
		}

		// The check below looks only at the last code point, because only the final character can
		// be split by a single cut.
		int len = s.length();
		// 0xfffd should indicate bad sequence
		if (len > 0 && s.codePointAt(len - 1) == 0xfffd) {
			// Example: "aé" encodes to 3 bytes; byteNum 2 decodes to "a" plus U+FFFD, so "a" is
			// returned.
			return s.substring(0, len - 1);
		}
		return s;
	}
    
    
/////////////////////////////////////////////////////////////////////////
//   DB Related methods, delegated to the provider.
/////////////////////////////////////////////////////////////////////////

    /**
     * Drop a Table.
     * @param tableName
     * @throws SQLException
     */
    public static final void dropTable( 
                                    String tableName )throws SQLException {
    
    	// All behaviour comes from the current provider.
    	provider.dropTable(tableName);
    }

    /**
     * Drop a Table using the given connection.
     * @param tableName
     * @throws SQLException
     */
    public static final void dropTable( 
                                    String tableName,
                                    Connection conn, boolean ifCheckExistence)throws SQLException {
    
    	// Uses the caller's connection; ifCheckExistence is passed through unchanged to the
    	// provider.
    	provider.dropTable(tableName, conn, ifCheckExistence);
    }
    
	/**
	 * Get current system time of Database.
	 * @return the GMT <em>Timestamp</em> of the system.
	 * @throws SQLException
	 */
	public static final Timestamp getCurrentGmtTimestamp ()
                    throws SQLException {
        // Asks the provider for the database's current time instead of using the JVM clock.
        return provider.getCurrentGmtTimestamp();
    }
	
	/**
	 * Locks a database table.
	 * 
	 * @param conn - the connection
	 * @param tableName - the table name to lock
	 * @throws SQLException
	 */
	public static final void lockTable (Connection conn, 
					             String tableName)
                    throws SQLException {
		// Lock mode and scope are decided by the provider; the caller's connection holds the lock.
		provider.lockTable(conn,tableName);
	}

	/**
	 * Locks a database table, trying a given number of times before
	 * giving up.
	 * 
	 * @param conn - connection
	 * @param tableName - table to lock
	 * @param numberOfTries - number of trials
	 * @param overrideAlreadyPresentLock - whether a failure to lock is ignored
	 * @throws SQLException
	 */
    public static final void lockTableTryMultipleTimes ( Connection conn, 
					                                     String tableName,
					                                     int numberOfTries,
					                                     boolean overrideAlreadyPresentLock)
	throws SQLException {
		// The retry count and the flag are passed through unchanged to the provider.
		provider.lockTableTryMultipleTimes(conn, tableName, numberOfTries, overrideAlreadyPresentLock);
	}


    /**
     * Locks a database table for shared operations 
     * 
     * @param conn - the connection
     * @param tableName - the table name to lock
     * @throws SQLException
     */
    public static final void lockTableShared (Connection conn, 
                                 String tableName)
                    throws SQLException {
	 // Delegates to the provider's shared-mode lock on the caller's connection.
	 provider.lockTableShared(conn,tableName);

	}
    
	/**
	 * Checks if any records exists in a table for a given id.
	 * @param tableName - the table to check
	 * @param parentOid - the record id
     * @return <code>boolean</code> - true if records exist
	 * @throws SQLException
	 */
    public static final  boolean checkIfRecordsExists (String tableName, 
            Long parentOid)
                    throws SQLException {

		// The provider decides which column is compared with parentOid.
		return provider.checkIfRecordsExists(tableName, parentOid);
	}
    
	public static final boolean checkTableExistence(String tableName, Connection connection)
		throws SQLException {
		// Passes the caller's connection through to the provider.
		return provider.checkTableExistence(tableName,connection);
	}
	
	public static void alterLockSizeTable(String tableName, boolean isTableLock) throws SQLException {
		// isTableLock is passed through unchanged to the provider.
		provider.alterLockSizeTable(tableName, isTableLock);
	}
		
	public static void makeVolatileTable(String tableName) throws SQLException {
		// The provider runs this without a caller connection.
		provider.makeVolatileTable(tableName);
	}
	
	public static void makeVolatileTable(String tableName, Connection conn) throws SQLException {
		// Same change, on the caller's connection.
		provider.makeVolatileTable(tableName, conn);
	}

	/**
	 * Print current transaction timestamp w.r.t. DBMS time.
	 * 
	 * @return a system function that expresses the current transaction timestamp
	 * @see DBUtility#getCurrentGmtTimestamp()
	 */
	public static final String printCurrentTimestamp() {
		// Returns SQL function text rather than a value, so it can be placed directly inside a
		// statement.
		return provider.printCurrentTimestamp();
	}
	
	/**
	 * Print a dummy table supported by the current DBMS.
	 * @return dummy table name
	 */
	public static final String printDummyTable() {
		// The dummy table name comes from the provider.
		return provider.printDummyTable();
	}

	/**
	 * Print a sequence (generator) name suitable for insertions in the target DBMS.
	 * 
	 * @param sequenceName - the sequence to use
	 * @return the <code>String</code> representation to use as a value in insertions
	 */
	public static final String printSequence(String sequenceName) {
		// The provider builds the text that draws the next value from the sequence.
		return provider.printSequence(sequenceName);
	}
	
	/**
	 * Sends a batch of update commands to the DBMS.
	 * @param statement - open <code>java.sql.PreparedStatement</code> instance with batched parameters 
	 * @throws SQLException 
	 */
	
	public static void sendBatchUpdate(PreparedStatement statement)
		throws SQLException {

		 // Sends what addBatchUpdate queued; any handling of the result counts is up to the
		 // provider.
		 provider.sendBatchUpdate(statement);
	}

	/**
	 * Retrieves DB date using given DB connection. 
	 * @param conn DB connection
	 * @return DB Date
	 */
	public static Timestamp getCurrentGmtTimestamp(Connection conn) throws SQLException {
	 // Reads the database time through the caller's connection instead of one chosen by the
	 // provider.
	 return provider.getCurrentGmtTimestamp(conn);
	}
}
