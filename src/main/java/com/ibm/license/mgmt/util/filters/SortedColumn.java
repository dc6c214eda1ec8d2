package com.ibm.license.mgmt.util.filters;

import com.ibm.license.mgmt.util.copyright.Copyright;

/**
 * Class SortedColumn.
 * 
 */
public class SortedColumn {

	/**
	 * Copyright property.
	 */
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/**
	 * Direction of sorting.
	 */
	public static final String ORDER_ASCENDING = "ASC";
	public static final String ORDER_DESCENDING = "DESC";
	
	/**
	 * Column name to be used for sorting.
	 */
	private String columnName = null;
	/**
	 * Sorting is ascending unless a sort order is given.
	 */
	private String sortOrder = ORDER_ASCENDING;

	/**
	 * Constructor with column name.
	 * @param columnName - column name to be used for sorting in ascending order.
	 */
	public SortedColumn (String columnName) {
		this.columnName = columnName;
		this.sortOrder = ORDER_ASCENDING;
	}
	
	/**
	 * Constructor with column name and sort order.
	 * @param columnName - column name to be used for sorting.
	 * @param sortOrder - sort order to be used to sorting.
	 */
	public SortedColumn (String columnName , String sortOrder) {
		this.columnName = columnName;
		// sortOrder is not checked. Any text, including null, is passed through getSQLOrder into
		// the statement.
		this.sortOrder = sortOrder;
	}
	
	/**
	 * Getter for column name.
	 * @return column name
	 */
	public String getColumnName() {
		return columnName;
	}
	
	/**
	 * Getter for sort order.
	 * @return sort order
	 */
	public String getSortOrder() {
		return sortOrder;
	}

	/**
	 * Getter for SQL order value.
	 * @return SQL order
	 */
	public String getSQLOrder() {
		// Returns the sort order text unchanged.
		return getSortOrder();
	}
}
