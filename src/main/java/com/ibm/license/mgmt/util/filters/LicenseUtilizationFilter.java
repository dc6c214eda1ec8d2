package com.ibm.license.mgmt.util.filters;

import com.ibm.license.mgmt.util.copyright.Copyright;

/**
 * Apply filters for getting license utilization details.
 *
 */
public class LicenseUtilizationFilter extends FiltersContainer {
	/**
	 * Copyright property.
	 */
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/**
	 * Metric type id.
	 */
	public static final String COL_METRIC_TYPE_ID = "metric_type_id";
	/**
	 * Number of products.
	 */
	public static final String PRODUCTS_NUMBER = "products_number";
	/**
	 * Number of last days to consider.
	 */
	public static final String LAST_DAYS = "last_days";
	
	/**
	 * Constructor.
	 * @param productsNumber number of products.
	 * @param metricTypeId metric type id.
	 * @param lastDays number of last days to consider.
	 */
	public LicenseUtilizationFilter(int productsNumber, short metricTypeId, int lastDays) {
		// The three equality filters are appended in this order. metricTypeId is widened, so the
		// stored value is an Integer, not a Short.
		this.addFilter(new Filter(PRODUCTS_NUMBER, "=", Integer.valueOf(productsNumber)));
		this.addFilter(new Filter(COL_METRIC_TYPE_ID, "=", Integer.valueOf(metricTypeId)));
		this.addFilter(new Filter(LAST_DAYS, "=", Integer.valueOf(lastDays)));
	}

}
