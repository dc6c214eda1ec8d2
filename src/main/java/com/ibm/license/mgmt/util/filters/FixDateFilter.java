package com.ibm.license.mgmt.util.filters;

import com.ibm.license.mgmt.util.copyright.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 
 * Filter on a date column with a fixed date value.
 *
 */
public class FixDateFilter extends AbstractFilter {
	/**
	 * Copyright property.
	 */
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	/**
	 * Date.
	 */
	private long dateValue;
	
	/**
	 * Filters' operators.
	 */
	public static final String FILTER_GREATER_THAN = ">";
	public static final String FILTER_GREATER_EQUAL_THAN = ">=";
	public static final String FILTER_LOWER_THAN = "<";
	public static final String FILTER_LOWER_EQUAL_THAN = "<=";
	public static final String FILTER_EQUALS = "=";
	
	/**
	 * Constructor with column name, operator and value.
	 * @param columnName - column name.
	 * @param operator - filter operator.
	 * @param dateValue - value.
	 */
	public FixDateFilter(String columnName, String operator, Date dateValue) {
		super(columnName, operator);
		// Kept as milliseconds, so later changes to the caller's Date do not alter the filter; a
		// null date throws here.
		this.dateValue = dateValue.getTime();
	}
	
	/**
	 * Method which compares year and day of year of given date to epoch date which is January 1st 1970 00:00:00 Coordinated Universal Time (UTC)
	 * @param d date to compare with Unix epoch date
	 * @return 0 if date in param d is Unix epoch, -1 if the year of date in param d is lower than the Unix epoch year, 1 otherwise
	 */
	private int compareToEpoch(Date d) {
		// Both calendars use UTC, so the epoch day is 1 Jan 1970 UTC whatever the default time
		// zone.
		final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(0L);
		final Calendar comparedCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		comparedCal.setTimeInMillis(d.getTime());
		if (comparedCal.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && comparedCal.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) {
			return 0;
		} else if (comparedCal.get(Calendar.YEAR) < cal.get(Calendar.YEAR)) {
			return -1;
		} else {
			return 1;
		}
	}

	/**
	 * @return true if the filter condition, applied to the Unix epoch date, includes it
	 */
	public boolean isNullIncluded() {
		// A null date is treated as the epoch. For example, ">=" includes it when the filter date
		// is on or before the epoch day, and "<" when the filter date is after it.
		final int compareToEpoch = compareToEpoch(new Date(dateValue));
		if (this.getOperator().equals(FILTER_GREATER_EQUAL_THAN)) {
			if (compareToEpoch > 0) {
				return false;
			} else {
				return true;
			}
		} else if (this.getOperator().equals(FILTER_GREATER_THAN)) {
			if (compareToEpoch >= 0) {
				return false;
			} else {
				return true;
			}
		} else if (this.getOperator().equals(FILTER_EQUALS)) {
			if (compareToEpoch == 0) {
				return true;
			} else {
				return false;
			}
		} else if (this.getOperator().equals(FILTER_LOWER_THAN)) {
			if (compareToEpoch > 0) {
				return true;
			} else {
				return false;
			}
		} else if (this.getOperator().equals(FILTER_LOWER_EQUAL_THAN)) {
			if (compareToEpoch >= 0) {
				return true;
			} else {
				return false;
			}
		} else {
			// Unknown operators are logged and treated as excluding null.
			LT.error("isNullIncluded Invalid operator type provided to FixDateFilter class. The invalid operator is: " + getOperator());
			return false;
		}
	}
	
	/**
	 * Getter for the date.
	 */
	@Override
	public Object getValue() {
		// A new Date is built on each call, so callers cannot change the stored value.
		return new Date(dateValue);
	}

	/**
	 * Getter for the SQL date.
	 */
	@Override
	public Object getSQLQuotedValue() {
		return '\'' + getEscapedString(formatDate(new Date(dateValue))) + '\'';
	}

}
