/*
 * Turns lists of filters into SQL condition text and prepares statements that include it.
 * getFilteringStmt walks the filters in order and joins them with each filter's connector. Each
 * filter is written in one of four shapes: a LIKE pattern for the FILTER_STRING_* operators, a
 * bare IS NULL or IS NOT NULL test, a parenthesized IN list with an optional IS NULL alternative,
 * or column, operator and quoted value. The createPreparedStatement overloads append that text, an
 * optional group-by suffix and the sort order from SortedColumnHelper to the caller's base SQL.
 * Values are written into the SQL text as quoted literals rather than bound as parameters.
 */
package com.ibm.license.mgmt.util.filters;

import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

/**
 * This is a Filter helper, with methods to create filtering criteria/expressions
 * and SQL prepared statements with this filtering criteria included.
 */
public class FilterHelper
{
	/**
	 * This single backslash is used both in the LIKE ... ESCAPE clause and by getLikeEscapedString
	 * to prefix %, _ and itself, so the two must stay the same character.
	 */
	private static final String ESCAPE_LIKE = "\\";

	/**
	 * Column names, matched case-insensitively in useVarChar, whose string comparisons cast with
	 * VARCHAR instead of CHAR.
	 */
	private static final String UnrecognizedInstanceFilters_EXECUTION_PATH = "sware.install_path";
	private static final String ProductFilters_FULL_PRODUCT_NAME = "product_name_full";
	private static final String SharedFileSystemFilters_EXPORTED_DIRECTORY = "shared.exported_directory";
	private static final String AgentScanningSharedFileSystemFilters_EXPORTED_DIRECTORY = "exported_directory";
	private static final String AgentScanningSharedFileSystemFilters_MOUNT_POINT = "mount_point";
	private static final String GroupedProductInstanceFilters_EXECUTION_PATH = "scope";
	private static final String ProductInstanceFilters_EXECUTION_PATH = "prod_inv.scope";
	private static final String ProductInstancesOnServerFilters_EXECUTION_PATH = "scope";
	private static final String SoftwareInventoryProductCountFilters_PRODUCT_NAME_VERSION = "swproduct.version";
	private static final String ProductInstanceFilters_COMPONENT_NAME_VERSION = "component.component_name_full";

	private FilterHelper()
	{
		// nothing to do here
	}

	/**
	 * Get the filtering expression that corresponds to the filters found in the
	 * FiltersContainer object passed in as a parameter. The expression will
	 * start with a word passed in by the caller, which is usually WHERE, AND
	 * SQL keywords. The expression returned may be appended to existing
	 * expressions.
	 *
	 * @param append the word to start the expression with
	 * @param container the FiltersContainer object that holds the filters to be
	 * used in the expression
	 *
	 * @return the expression
	 */
	public static String getFilteringStmt(final String append,
			final FiltersContainer container) throws SlmException
	{
		if(container==null)
		{
			// A null container yields a single space, so adding the result to base SQL leaves that
			// SQL unchanged.
			return " ";
		}
		return getFilteringStmt(append, container.getFilters());
	}

	/**
	 * Get the filtering expression that corresponds to the filters found in the
	 * AbstractFilter objects set passed in as a parameter. The expression will
	 * start with a word passed in by the caller, which is usually WHERE, AND
	 * SQL keywords. The expression returned may be appended to existing
	 * expressions.
	 *
	 * @param append the word to start the expression with
	 * @param filters a set of AbstractFilter classes to be used in creating the
	 * expression
	 *
	 * @return the expression
	 */
	public static String getFilteringStmt(final String append,
			final AbstractFilter[] filters) throws SlmException
	{
		if(filters==null)
		{
			return " ";
		}

		// Arrays.asList wraps the array without copying it. The list overload only reads it.
		return getFilteringStmt(append,Arrays.asList(filters));
	}

	/**
	 * Get the filtering expression that corresponds to the filters found in the
	 * Filter objects list passed in as a parameter. The expression will start
	 * with a word passed in by the caller, which is usually WHERE, AND SQL
	 * keywords. The expression returned may be appended to existing expressions.
	 *
	 * @param append the word to start the expression with
	 * @param filters a List of Filter classes to be used in creating the
	 * expression
	 *
	 * @return the expression
	 */
	public static String getFilteringStmt(final String append, final List<AbstractFilter> filters) throws SlmException
	{
		if(filters==null)
		{
			return " ";
		}

		final StringBuffer sb = new StringBuffer();

		// With no filters, the keyword and parentheses are skipped, so an empty list also yields
		// just a space.
		if (filters.size() > 0)
		{
			// All the conditions are wrapped in one pair of parentheses, so mixed AND/OR
			// connectors inside cannot bind to conditions that come before the keyword. For
			// example, append WHERE with one IS NULL filter on username gives " WHERE ( username
			// IS NULL) ".
			sb.append(" " + append + " (");
		}

		// Set filters criteria
		boolean firstClause = true;
		for (final ListIterator<AbstractFilter> it = filters.listIterator(); it.hasNext();)
		{
			final AbstractFilter item = it.next();

			if (firstClause)
			{
				firstClause = false;
			} else
			{
				// The first filter's connector is ignored, and each later connector is written
				// uppercased before its filter. No grouping is added, so SQL's rule that AND binds
				// tighter than OR applies among them.
				sb.append(" " + item.getConnector().toUpperCase() + " ");
			}

			String columnName = item.getColumnName();
			final String operator = item.getOperator();

			// Operators are compared with ==, that is by reference. Only the Filter constants
			// themselves, or equal string literals (which Java interns), are recognised; equal
			// text built at runtime falls through to the generic branch.
			if ((operator == Filter.FILTER_STRING_CONTAINS) ||
				(operator == Filter.FILTER_STRING_ENDS_WITH) ||
				(operator == Filter.FILTER_STRING_STARTS_WITH) ||
				(operator == Filter.FILTER_STRING_EQUALS) ||
				(operator == Filter.FILTER_STRING_DOES_NOT_CONTAIN) ||
				(operator == Filter.FILTER_STRING_DOES_NOT_EQUAL) ||
				(operator == Filter.FILTER_STRING_DOES_NOT_START_WITH) ||
				(operator == Filter.FILTER_STRING_DOES_NOT_END_WITH))
			{
				String col = null;
				String value = null;

				if ((operator == Filter.FILTER_STRING_CONTAINS)
						|| (operator == Filter.FILTER_STRING_DOES_NOT_CONTAIN))
				{
					// The value is escaped twice, in this order: getEscapedValue doubles single
					// quotes for the SQL literal, then getLikeEscapedString escapes the LIKE
					// wildcards. A null value throws here.
					value = "'%" + getLikeEscapedString(item.getEscapedValue()) + "%'";
				}
				else
				{
					if ((operator == Filter.FILTER_STRING_STARTS_WITH) || (operator == Filter.FILTER_STRING_DOES_NOT_START_WITH))
					{
						value = "'" + getLikeEscapedString(item.getEscapedValue()) + "%'";
					}
					else
					{
						if ((operator == Filter.FILTER_STRING_ENDS_WITH) || (operator == Filter.FILTER_STRING_DOES_NOT_END_WITH))
						{
							value = "'%" + getLikeEscapedString(item.getEscapedValue()) + "'";
						}
						else if ((operator == Filter.FILTER_STRING_EQUALS)	|| (operator == Filter.FILTER_STRING_DOES_NOT_EQUAL))
						{
							// Equality also goes through LIKE, with no wildcards added, so
							// escaping still matters; without it, a value a_b would also match
							// axb.
							value = "'" + getLikeEscapedString(item.getEscapedValue()) + "'";
						}
					}
				}

				// Only Filter has isCaseSensitive, so a string operator on any other
				// AbstractFilter subclass throws ClassCastException.
				if (((Filter)item).isCaseSensitive())
				{
					if (useVarChar(columnName))
					{
						// RTRIM strips trailing blanks, so padded CHAR contents still match equals
						// and ends-with patterns.
						col = "RTRIM(VARCHAR(" + columnName + ")) ";
					}
					else
					{
						col = "RTRIM(CHAR(" + columnName + ")) ";
					}
				}
				else
				{
					if (useVarChar(columnName))
					{
						col = "UCASE(RTRIM(VARCHAR(" + columnName + "))) ";
					}
					else
					{
						col = "UCASE(RTRIM(CHAR(" + columnName + "))) ";
					}
					// Upper-casing both sides makes the match case-insensitive. For example,
					// column text Abc matches the pattern '%bC%', since both become ABC and %BC%.
					value = "UCASE(" + value + ')';
				}

				sb.append(' ');
				sb.append(col);
				if ((operator == Filter.FILTER_STRING_DOES_NOT_CONTAIN) ||
					(operator == Filter.FILTER_STRING_DOES_NOT_START_WITH) ||
					(operator == Filter.FILTER_STRING_DOES_NOT_END_WITH) ||
					(operator == Filter.FILTER_STRING_DOES_NOT_EQUAL))
				{
					// Negation goes between the column and LIKE, which gives column NOT LIKE
					// pattern.
					sb.append(" NOT ");
					sb.append(' ');
				}
				sb.append(" LIKE ");
				sb.append(value);
				// The ESCAPE clause declares the backslash that getLikeEscapedString inserts, so
				// \% and \_ match literal characters.
				sb.append(" ESCAPE '");
				sb.append(ESCAPE_LIKE);
				sb.append("' ");
			}
			else if ((operator == Filter.FILTER_IS_NULL) || (operator == Filter.FILTER_IS_NOT_NULL))
			{
				sb.append(' ');
				sb.append(columnName);
				sb.append(' ');
				// No value is written; the operator text is itself the SQL test.
				sb.append(operator);
			}
			else if (operator == ArrayFilter.FILTER_IN)
			{
				// parenthesized so that the OR ... IS NULL part binds to this clause only
				sb.append(" (");
				sb.append(columnName);
				sb.append(' ');
				sb.append(operator);
				// The list follows the operator text directly. For example, an ArrayFilter on
				// status with {1, null, 2} yields " (status IN(1,2) OR status IS NULL) ".
				sb.append(item.getSQLQuotedValue());

				if (((ArrayFilter)item).isNullIncluded())
				{
					sb.append(" OR ");
					sb.append(columnName);
					sb.append(" IS NULL");
				}
				sb.append(") ");
			}
			else
			{
				// A FixDateFilter gets the same parenthesized form as IN, including the optional
				// OR column IS NULL taken from its own isNullIncluded.
				if (item instanceof FixDateFilter)
				{
					sb.append(" (");
					sb.append(columnName);
					sb.append(' ');
					sb.append(operator);
					sb.append(item.getSQLQuotedValue());

					if (((FixDateFilter)item).isNullIncluded())
					{
						sb.append(" OR ");
						sb.append(columnName);
						sb.append(" IS NULL");
					}
					sb.append(") ");
				}
				else
				{
					sb.append(' ');
					sb.append(columnName);
					sb.append(' ');
					sb.append(operator);
					// No space is written between the operator and the value. For example, a Long
					// 42 with >= on column size gives " size >=42".
					sb.append(item.getSQLQuotedValue());
				}
			}
		}

		if (filters.size() > 0)
		{
			sb.append(")");
		}

		// A trailing space is always added, so more SQL can be appended directly.
		sb.append(" ");

		return sb.toString();
	}

	/**
	 * Removes any filters on a particular column
	 *
	 * @param filters List of Filter objects from which to remove the filters.
	 * @param columnName name of the column for which the filters to
	 * be removed.
	 *
	 * @return true if filters where removed, false if no filter was removed
	 */
	public static boolean removeAllFilters( final List<AbstractFilter> filters, final String columnName) {
		boolean found = false;

		// Removes filters in place while iterating by index, so the caller's list must be
		// modifiable. For example, removing column a from [a, a, b] deletes index 0 twice and
		// keeps b, returning true.
		for (int i=0; i<filters.size(); i++) {
			// A filter with a null column name throws here. A null columnName argument simply
			// matches nothing.
			if ((filters.get(i)).getColumnName().equals(columnName)) {
				filters.remove(i);
				// the next element has moved into position i
				i--;
				found = true;
			}
		}
		return found;
	}

	/**
	 * Creates a prepared statement
	 *
	 * @param con The connection object that has the connection
	 * @param sql the baseSQL statement. Typically this will be a "SELECT * FROM
	 * .." statement or other valid "SELECT .. FROM ..." where we need to add
	 * filter
	 *
	 * @throws SQLException for SQL errors
	 */
	public static PreparedStatement createPreparedStatement(
			final Connection con, final String sql) throws SQLException
	{
		// Holdability is a connection-level JDBC setting, so this also changes it for later
		// statements made on con. Cursors close when the transaction commits.
		con.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
		// Scroll-insensitive, read-only result sets let callers position the cursor freely, for
		// example by jumping to an absolute row.
		return con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * Creates a prepared statement. Will add the filtering criteria from the
	 * FiltersContainer provided at the end of the baseSql, together with ORDER
	 * BY clauses corresponding to the SortedColumn objects
	 *
	 * @param con The connection object that has the connection
	 * @param baseSql the baseSQL statement. Typically this will be a "SELECT *
	 * FROM .." statement or other valid "SELECT .. FROM ..." where we need to
	 * add filter
	 * @param append the word to start the filter expression with
	 * @param fc the FiltersContainer object that holds the filters to be used in
	 * the expression
	 *
	 * @throws SQLException for SQL errors
	 */
	public static PreparedStatement createPreparedStatement(
			final Connection con, final String baseSql, final String append, final FiltersContainer fc)
					throws SQLException, SlmException
	{
		PreparedStatement stmt = null;

		if(fc==null)
		{
			// Without a container, the base SQL is prepared as it is. It then gets the driver's
			// default forward-only type and none of the holdability change made on the filtered
			// path.
			stmt = con.prepareStatement(baseSql);
		}
		else
		{
			// The conditions must come before ORDER BY. The append argument decides whether they
			// start a clause or extend one that already exists, for example WHERE or AND.
			final String sql = baseSql + FilterHelper.getFilteringStmt(append, fc) + SortedColumnHelper.getSortOrderStmt("ORDER BY", fc);
			LT.info("SQL = " + sql);
			stmt = createPreparedStatement(con, sql);
		}

		return stmt;
	}

	/**
	 * Creates a prepared statement. Will add the filtering criteria from the
	 * FiltersContainer provided at the end of the baseSql, together with ORDER
	 * BY clauses corresponding to the SortedColumn objects
	 *
	 * @param con The connection object that has the connection
	 * @param baseSql the baseSQL statement. Typically this will be a "SELECT *
	 * FROM .." statement or other valid "SELECT .. FROM ..." where we need to
	 * add filter
	 * @param append the word to start the filter expression with
	 * @param groupBySuffix the group by expression suffix to be used
	 * @param fc the FiltersContainer object that holds the filters to be used in
	 * the expression
	 *
	 * @throws SQLException for SQL errors
	 */
	public static PreparedStatement createPreparedStatement(
			final Connection con, final String baseSql, final String append, final String groupBySuffix, final FiltersContainer fc)
					throws SQLException, SlmException
	{
		PreparedStatement stmt = null;

		if(fc==null)
		{
			stmt = con.prepareStatement(baseSql);
		}
		else
		{
			// groupBySuffix sits between the conditions and ORDER BY, following SQL clause order.
			// It must carry its own GROUP BY text, since none is added here.
			final String sql = baseSql + FilterHelper.getFilteringStmt(append, fc) + groupBySuffix + SortedColumnHelper.getSortOrderStmt("ORDER BY", fc);
			LT.info("SQL = " + sql);
			stmt = createPreparedStatement(con, sql);
		}

		return stmt;
	}

	/**
	 * Creates a prepared statement. Will add the filtering criteria from the
	 * FiltersContainer provided at the end of the baseSql.
	 *
	 * @param con The connection object that has the connection
	 * @param baseSql the baseSQL statement. Typically this will be a "SELECT *
	 * FROM .." statement or other valid "SELECT .. FROM ..." where we need to
	 * add filter
	 * @param append the word to start the filter expression with
	 * @param fc the FiltersContainer object that holds the filters to be used in
	 * the expression
	 *
	 * @throws SQLException for SQL errors
	 */
	public static PreparedStatement createPreparedCountStatement(
			final Connection con, final String baseSql, final String append, final FiltersContainer fc)
					throws SQLException, SlmException
	{
		PreparedStatement stmt = null;

		if(fc==null)
		{
			stmt = con.prepareStatement(baseSql);
		}
		else
		{
			// Unlike createPreparedStatement, no sort order is appended here.
			final String sql = baseSql + FilterHelper.getFilteringStmt(append, fc);
			stmt = createPreparedStatement(con, sql);
		}

		return stmt;
	}

	/**
	 * @param s the string to escape for use in a LIKE pattern
	 * @return the escaped string
	 */
	private static String getLikeEscapedString(String s)
	{
		String escapedString = null;
		
		// The backslash is doubled first; doing it after the other two replacements would double
		// the escapes they insert. For example, 5%_a\b becomes 5\%\_a\\b.
		escapedString = s.replace("\\", "\\\\");
		escapedString = escapedString.replace("%", "\\%");
		escapedString = escapedString.replace("_", "\\_");
				
		return escapedString;
	}

	/**
	 * Returns true for columns that should be filtered by using VARCHAR(colName) instead of CHAR(colName).
	 *
	 * It has the list of the columns that need to be filtered as VARCHAR
	 * @param columnName the column which we need to filter.
	 * @return true if the column needs to be filtered as VARCHAR
	 */
	private static boolean useVarChar(String columnName)
	{
		// Each name must match in full, ignoring case. The unqualified scope entry covers two
		// constants with the same text, and a qualified name such as prod_inv.scope matches only
		// when written in full.
		return columnName.equalsIgnoreCase(UnrecognizedInstanceFilters_EXECUTION_PATH) ||
				columnName.equalsIgnoreCase(ProductFilters_FULL_PRODUCT_NAME) ||
				columnName.equalsIgnoreCase(SharedFileSystemFilters_EXPORTED_DIRECTORY) ||
				columnName.equalsIgnoreCase(AgentScanningSharedFileSystemFilters_EXPORTED_DIRECTORY) ||
				columnName.equalsIgnoreCase(AgentScanningSharedFileSystemFilters_MOUNT_POINT) ||
				columnName.equalsIgnoreCase(GroupedProductInstanceFilters_EXECUTION_PATH) ||
				columnName.equalsIgnoreCase(ProductInstanceFilters_EXECUTION_PATH) ||
				columnName.equalsIgnoreCase(ProductInstancesOnServerFilters_EXECUTION_PATH) ||
				columnName.equalsIgnoreCase(SoftwareInventoryProductCountFilters_PRODUCT_NAME_VERSION) ||
				columnName.equalsIgnoreCase(ProductInstanceFilters_COMPONENT_NAME_VERSION);
	}
}
