/*
 * Holds the shared state of one filtering condition: a column name, an operator string, an AND/OR
 * connector and a selectedValue tag that subclasses set to record which typed value they store.
 * Subclasses supply getValue and getSQLQuotedValue, and FilterHelper reads the column, operator,
 * connector and quoted value to build SQL text. The static helpers double single quotes for SQL
 * string literals and render dates as UTC timestamps; Filter and ArrayFilter both reuse them when
 * they quote values.
 */
package com.ibm.license.mgmt.util.filters;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Abstract class to be used as base for the classes Filter and
 * ArrayFilter which need to store filtering criteria.
 * Also implements generic getter and setter functions that allow
 * to get the filtered column name, operator and value.
 *
 * @see Filter
 * @see ArrayFilter
 *
 * Since the getValue() method is abstract, it is up to the
 * classes that inherit from here to implement it and ensure it
 * has the appropriate behavior.
 *
 * Ensures that a getSQLQuotedValue method is implemented which
 * goal is to return the expected value for the filter quoted
 * to be used in SQL statements.
 *
 */
public abstract class AbstractFilter
{
	private String columnName = "";
	protected String operator = "";
	/**
	 * Type tag of the stored value, one of the VALUE_* codes below. It stays 0 until a subclass
	 * setter runs, and while it is 0 the subclasses' switches fall to default and return null.
	 */
	int selectedValue = 0;

	// Variants for storing the value to be filtered by
	static final int VALUE_STRING = 1;
	static final int VALUE_DATE = 2;
	static final int VALUE_LONG = 3;
	static final int VALUE_INT = 4;
	static final int VALUE_DOUBLE = 5;

	// Logic operator supported in a filter.
	public static final String AND = "AND";
	public static final String OR = "OR";
	/**
	 * Every filter starts as AND. FilterHelper uppercases this and writes it before each filter
	 * except the first in a list, so the first filter's connector never appears in the SQL.
	 */
	protected String connector = AND;

	/**
	 * A single formatter is shared by all filters. SimpleDateFormat keeps mutable state and is not
	 * thread-safe, which is why formatDate is synchronized.
	 */
	private static final DateFormat GMT_DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	static
	{
		// Pins the formatter's calendar to UTC, so the text it produces does not depend on the
		// JVM's default time zone.
		GMT_DATE_FORMAT.setCalendar(Calendar.getInstance(TimeZone
				.getTimeZone("UTC")));
	}

	/**
	 * Constructor for the filter. Needs to provide the name of the column to
	 * filter by and the operator to use for filtering
	 *
	 * @param columnName the name of the column to filter by
	 *
	 * @param operator the operator to use for filtering by
	 *
	 */
	AbstractFilter(String columnName, String operator)
	{
		this.columnName = columnName;
		this.operator = operator;
	}

	/**
	 * Returns the name of the column to apply the filtering to
	 *
	 * @return the name of the filtering column
	 */
	public String getColumnName()
	{
		return this.columnName;
	}

	/**
	 * Set the name of the filtering column
	 *
	 * @param columnName the name for the filtering column
	 */
	public void setColumnName(String columnName)
	{
		this.columnName = columnName;
	}

	/**
	 * @return the connector of the filter. It may be "AND" or "OR"
	 */
	public String getConnector() {
		return this.connector;
	}

	/**
	 * @param connector the connector of the filter. It may be "AND" or "OR"
	 */
	public void setConnector(String connector) {
		this.connector = connector;
	}

	/**
	 * Returns the operator that should be used for the filtering
	 *
	 * @return the operator to use with the filter when querying
	 *
	 */
	public String getOperator()
	{
		return this.operator;
	}

	/**
	 * Set the operator to use for the filtering
	 *
	 * @param operator the operator to use for the filtering
	 */
	public void setOperator(String operator)
	{
		this.operator = operator;
	}

	/**
	 * Returns an escaped string
	 *
	 * @param s the string to be escaped
	 *
	 * @return the escaped string
	 */
	static String getEscapedString(String s)
	{
		// Doubles every single quote so the result can sit inside a quoted SQL literal; for
		// example O'Brien becomes O''Brien. A null s throws NullPointerException.
		return s.replaceAll("'", "''");
	}

	/**
	 * Gets the value of the filter.
	 *
	 * @return the value of the filter as an Object to be used
	 * in the places that need to handle only generic objects
	 *
	 */
	public abstract Object getValue();

	/**
	 * Gets the escaped value of the filter as a string
	 *
	 * @return the escaped value of the filter as a string to be used with
	 * the accepted string operators.
	 */
	public String getEscapedValue()
	{
		Object value = this.getValue();

		// A null value is passed through as null instead of being turned into text and escaped.
		if (value == null)
		{
			return null;
		}
		return AbstractFilter.getEscapedString(value.toString());
	}

	/**
	 * Gets the SQLQuoted value of the filter as an Object
	 *
	 * @return the SQLQuoted value of the filter as an Object to be used
	 * for creating SQL queries.
	 */
	public abstract Object getSQLQuotedValue();

	/**
	 * Formats a date as a UTC timestamp string
	 *
	 * @return the formatted date, or null if the date is null
	 */
	static synchronized String formatDate(Date date)
	{
		// Null passes through as null. Any other date is written as year-month-day
		// hour:minute:second.millis in UTC.
		return (date == null) ? null : GMT_DATE_FORMAT.format(date);
	}
}
