/*
 * Adds a convenience on top of FiltersContainer for the audit-trail columns named by the
 * constants. setTimeWindow turns a start and end date into two Filter objects on action_time, one
 * using >= and one using <=. Both keep the default AND connector, so getFilteringStmt joins them
 * into a range that includes both ends. Neither date may be null, because Filter.setDateValue
 * calls getTime on it.
 */
package com.ibm.license.mgmt.util.filters;

import com.ibm.license.mgmt.util.copyright.Copyright;

import java.util.Date;

/**
 * A FiltersContainer class to help set filter criteria for the AuditTrails
 * table, with helpful methods and constants for the table's columns
 *
 */
public class AuditTrailsFilters extends FiltersContainer
{
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String COL_USER_ID = "user_id";
	public static final String COL_USERNAME = "username";
	public static final String COL_ACTION_TYPE = "action_type";
	public static final String COL_ACTION_TIME = "action_time";
	public static final String COL_PARAM1 = "param1";
	public static final String COL_PARAM2 = "param2";
	public static final String COL_PARAM3 = "param3";
	public static final String COL_PARAM4 = "param4";
	public static final String COL_PARAM5 = "param5";

	/**
	 * Set a time window to set the filtering for. This is a combination of two
	 * time filters
	 *
	 * @param startTime the start time to use in the time window
	 * @param endTime the end time to use in the time window
	 */
	public void setTimeWindow(final Date startTime, final Date endTime)
	{
		this.addFilter(new Filter(this.COL_ACTION_TIME,
										Filter.FILTER_GREATER_EQUAL_THAN,
										startTime));
		this.addFilter(new Filter(this.COL_ACTION_TIME,
										Filter.FILTER_LOWER_EQUAL_THAN,
										endTime));
	}
}
