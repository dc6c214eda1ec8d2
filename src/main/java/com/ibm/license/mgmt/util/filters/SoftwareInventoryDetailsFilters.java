/*
 * Carries software inventory detail filters as equality Filters in the inherited array, plus its
 * own sort column, sort direction and an array of reason ids, none of which touch the inherited
 * sortedColumns.
 */
package com.ibm.license.mgmt.util.filters;

import com.ibm.license.mgmt.util.copyright.Copyright;

/**
 * Class SoftwareInventoryDetailsFilters. 
 */
public class SoftwareInventoryDetailsFilters extends FiltersContainer {

	/**
	 * Copyright property.
	 */
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	//type of ordering
	public enum Ordering {
		ASC, DESC
	}
	
	//Table columns
	public enum OrderColumn {
		NAME, CONFIDENCE
	}

	public static final String NAME = "name_filter";
	public static final String HOSTNAME = "name_host_filter";
	public static final String OPERATING_SYSTEM = "operating_system_filter";
	public static final String SERVER_NAME = "name_server_filter";
	public static final String PROCESSOR = "processor_filter";
	public static final String RELEASE_NAME = "name_release_filter";
	public static final String PRODUCT_NAME = "name_product_filter";
	public static final String PART_NUMBER = "part_number_filter";
	public static final String VENDOR = "vendor_filter";
	public static final String CONFIRMED = "confirmed_filter";
	public static final String PRODUCT_RELEASE_COMPONENT = "product_release_component_filter";

	/**
	 * These defaults give name order, ascending, until the setters are called.
	 */
	private Ordering ordering = Ordering.ASC;
	private OrderColumn orderColumn = OrderColumn.NAME;

	private int[] reasonIds;

	public OrderColumn getOrderColumn() {
		return orderColumn;
	}

	/**
	 * sets column for sorting
	 * 
	 * @param orderColumn
	 *            table column
	 */
	public void setOrderColumn(OrderColumn orderColumn) {
		this.orderColumn = orderColumn;
	}

	/**
	 * sets type of ordering
	 * 
	 * @param ordering
	 *            type of ordering
	 */
	public void setOrdering(Ordering ordering) {
		this.ordering = ordering;
	}

	/**
	 * Maps the enum to SQL text: ASC gives "ASC", and any other value, including null after
	 * setOrdering(null), gives "DESC".
	 */
	public String getOrdering() {
		if (Ordering.ASC == ordering) {
			return "ASC";
		}
		return "DESC";
	}

	/**
	 * adds filter parameters
	 * 
	 * @param columnName
	 *            name of filter column
	 * @param value
	 *            value for filtering
	 */
	public void addFilter(String columnName, String value) {
		// Skips only the confirmed filter with value "all", both compared ignoring case, so
		// ("CONFIRMED_FILTER", "ALL") adds nothing while ("confirmed_filter", "yes") adds an
		// equality Filter; a null columnName throws NullPointerException, and value is only read
		// when the column is the confirmed one.
		if ((!columnName.equalsIgnoreCase(CONFIRMED)) || (!value.equalsIgnoreCase("all"))) {
			addFilter(new Filter(columnName, "=", value));
		}
	}

	public void setReasonIds(int[] reasonIds) {
		this.reasonIds = reasonIds;
	}

	public int[] getReasonIds() {
		return reasonIds;
	}
}
