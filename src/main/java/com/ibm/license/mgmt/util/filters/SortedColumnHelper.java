package com.ibm.license.mgmt.util.filters;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

/**
 * Builds the sort order part of SQL statements from sorted columns.
 * hasNext() of the ListIterator helps to add commas where it is needed.
 *
 */
public class SortedColumnHelper {

	/**
	 * Helper class. 
	 * Constructor is private.
	 */
	private SortedColumnHelper ()
	{
	}
	
	/**
	 * Creates a part of the statement: append (sortedColumn1.getColumnName()) (sortedColumn1.getSQLOrder()), (sortedColumn2.getColumnName()) (sortedColumn2.getSQLOrder())...
	 * @param append text placed before the list of sorted columns
	 * @param afc filters container, which has the container of sorted columns afc.sortedColumns
	 * @return a sort order statement to be appended to the query
	 */
	public static String getSortOrderStmt(String append, FiltersContainer afc) {
		// A null container, a null array or an empty list all give a single space, so callers can
		// append the result without checks.
		if (afc == null) {
			return " ";
		}
		return getSortOrderStmt(append, afc.getSortedColumns());
	}

	/**
	 * Creates a part of the statement: append (sortedColumn1.getColumnName()) (sortedColumn1.getSQLOrder()), (sortedColumn2.getColumnName()) (sortedColumn2.getSQLOrder())...
	 * @param append text placed before the list of sorted columns
	 * @param columns array of sortedColumn
	 * @return a sort order statement to be appended to the query
	 */
	public static String getSortOrderStmt(String append, SortedColumn[] columns) {
		if (columns == null) {
			return " ";
		}
		return getSortOrderStmt(append, Arrays.asList(columns));
	}

	/**
	 * Creates a part of the statement: append (sortedColumn1.getColumnName()) (sortedColumn1.getSQLOrder()), (sortedColumn2.getColumnName()) (sortedColumn2.getSQLOrder())...
	 * @param append text placed before the list of sorted columns
	 * @param columns list of sorted columns
	 * @return a sort order statement to be appended to the query
	 */
	public static String getSortOrderStmt(String append, List<SortedColumn> columns) {
		String ret = " ";
		if (columns != null && columns.size() > 0) {
			// With append "ORDER BY" and columns a ASC, b DESC, the result is " ORDER BY  a ASC, b
			// DESC ".
			ret = ' ' + append + ' ';
			for (ListIterator<SortedColumn> it = columns.listIterator(); it.hasNext(); ) {
				SortedColumn item = it.next();
				ret += ' ' + item.getColumnName()  + ' ' + item.getSQLOrder(); 
				// A comma goes only between items, never after the last.
				if (it.hasNext()) {
					ret += ',';
				}
			}
			ret += ' ';
		}
		return ret;
	}
}
