/*
 * Represents one column condition with a single typed value. The constructor or setter that is
 * called fixes the value's type through selectedValue, and an optional connector and
 * case-sensitivity flag shape how FilterHelper writes the condition. The operator constants are
 * the exact string objects that FilterHelper compares against by reference: string operators
 * become LIKE patterns, and the others are written as column, operator and quoted value. Dates are
 * held as epoch milliseconds and turned back into Date objects or UTC timestamp literals when
 * asked for. The URL parameter names and request operator strings are plain constants.
 */
package com.ibm.license.mgmt.util.filters;

import com.ibm.license.mgmt.util.copyright.Copyright;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The filtering criteria for a certain column/value/operator
 *
 */
public class Filter extends AbstractFilter
{
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	// Comparison operators.
	public static final String FILTER_GREATER_THAN = ">";
	public static final String FILTER_GREATER_EQUAL_THAN = ">=";
	public static final String FILTER_LOWER_THAN = "<";
	public static final String FILTER_LOWER_EQUAL_THAN = "<=";
	public static final String FILTER_DIFFERENT_THAN = "<>";
	/**
	 * Shares its text with EQUALS. Java interns string literals with equal text into the same
	 * object, so either constant matches FilterHelper's reference comparisons.
	 */
	public static final String FILTER_EQUALS = "=";

	// String matching operators.
	public static final String FILTER_STRING_STARTS_WITH = "strStartsWith";
	/**
	 * These operator names never reach the SQL. FilterHelper maps each string operator to a LIKE
	 * pattern and adds NOT for the four negated ones.
	 */
	public static final String FILTER_STRING_ENDS_WITH = "strEndsWith";
	public static final String FILTER_STRING_CONTAINS = "strContains";
	public static final String FILTER_STRING_EQUALS = "strEquals";
	public static final String FILTER_STRING_DOES_NOT_CONTAIN = "strNotContains";
	public static final String FILTER_STRING_DOES_NOT_EQUAL = "strNotEquals";
	/**
	 * FilterHelper compares against this constant by reference, so an operator that arrives as
	 * text must be mapped to the constant rather than passed through.
	 */
	public static final String FILTER_STRING_DOES_NOT_START_WITH = "srtNotStartsWith";
	public static final String FILTER_STRING_DOES_NOT_END_WITH = "strNotEndWith";

	// Operators supported for filtering null values
	public static final String FILTER_IS_NULL = "IS NULL";
	/**
	 * IS NULL and IS NOT NULL are written with the column only. They need no value, so the
	 * two-argument constructor suits them.
	 */
	public static final String FILTER_IS_NOT_NULL = "IS NOT NULL";

	//Operators to be used for filtering that come from requests
	public static final String EQUALS = "=";
	/**
	 * These are separate from the FILTER_* operators that FilterHelper turns into SQL. Only "="
	 * shares its text, and therefore its object, with FILTER_EQUALS.
	 */
	public static final String DOES_NOT_EQUAL = "!=";
	public static final String CONTAINS = "contains";
	public static final String NOT_CONTAINS = "not_contains";
	public static final String BEGINS_WITH = "begins_with";
	public static final String ENDS_WITH = "ends_with";
	public static final String NOT_ENDS_WITH = "not_ends_with";
	public static final String NOT_BEGINS_WITH = "not_begins_with";
	
	//Parameters expected in the requests' URL
	public final static String JSON = "json";
	public final static String LIMIT = "limit";
	public final static String OFFSET = "offset";
	public final static String FORMAT = "format";
	public final static String CRITERIA = "criteria";
	public final static String SUBCAPONLY = "subcaponly";
	public final static String TIMEZONE = "timezone";
	public final static String TYPE = "type";
	public final static String ORDER = "order[]";

	// Filtering values for matching
	private String stringValue = null;
	private Long dateValue = null;
	private Long longValue = null;
	private Integer intValue = null;
	private Double doubleValue = null;

	/**
	 * Indicates whether the comparison should be case sensitive or not.
	 */
	private boolean caseSensitive = false;

	// To check the type of operators.
	public static final Set<String> stringOperators = new HashSet<String>(Arrays.asList(
			"strStartsWith","strEndsWith","strContains","strEquals","strNotContains",
			"strNotEquals","srtNotStartsWith","strNotEndWith",
			"IS NULL","IS NOT NULL","=","!="));
	/**
	 * Sets of operator texts for each value type; these are checked with equals, unlike
	 * FilterHelper's reference checks. The date and numeric sets have the same seven members: >,
	 * >=, <, <=, <>, = and !=.
	 */
	public static final Set<String> dateOperators = new HashSet<String>(Arrays.asList(
			">", ">=", "<", "<=", "<>", "=","=","!="));
	public static final Set<String> numericOperators = new HashSet<String>(Arrays.asList(
			">", ">=", "<", "<=", "<>", "=","=","!="));

	/**
	 * The constructor is called with the column/operator/value combination
	 * needed to create this filter.
	 *
	 * @param columnName the name of the column that the filter applies to
	 * @param operator the operator to use when filtering by this column
	 * @param stringValue the value that will be used when filtering by this
	 * column
	 */
	public Filter(String columnName, String operator, String stringValue)
	{
		super(columnName, operator);
		this.setStringValue(stringValue);
	}

	/**
	 * The constructor is called with the column/operator/value/connector
	 * combination needed to create this filter.
	 *
	 * @param columnName the name of the column that the filter applies to
	 * @param operator the operator to use when filtering by this column
	 * @param stringValue the value that will be used when filtering by this
	 * column
	 * @param connector the logic concatenator that the filter applies. It may
	 * be AND or OR
	 */
	public Filter(String columnName, String operator, String stringValue, String connector)
	{
		super(columnName, operator);
		this.setStringValue(stringValue);
		// Overrides the AND default. The value setters never touch connector, so the order of
		// these two calls does not matter.
		this.connector = connector;
	}

	/**
	 * The constructor is called with the column/operator/value combination
	 * needed to create this filter.
	 *
	 * @param columnName the name of the column that the filter applies to
	 * @param operator the operator to use when filtering by this column
	 * @param stringValue the value that will be used when filtering by this
	 * column
	 * @param caseSensitive whether the matching for this filter should be case sensitive or not
	 */
	public Filter(String columnName, String operator, String stringValue, boolean caseSensitive)
	{
		super(columnName, operator);
		// Only this constructor can turn on case-sensitive matching. All the others leave it
		// false, so string filters are compared in upper case by default.
		this.caseSensitive = caseSensitive;
		this.setStringValue(stringValue);
	}

	/**
	 * @param columnName the name of the column that the filter applies to
	 * @param operator the operator to use when filtering by this column
	 * @param dateValue the value that will be used when filtering by this
	 * column
	 */
	public Filter(String columnName, String operator, Date dateValue)
	{
		super(columnName, operator);
		// dateValue must not be null, because setDateValue calls getTime on it.
		this.setDateValue(dateValue);
	}

	/**
	 * The constructor is called with the column/operator/value/connector
	 * combination needed to create this filter.
	 *
	 * @param columnName the name of the column that the filter applies to
	 * @param operator the operator to use when filtering by this column
	 * @param dateValue the value that will be used when filtering by this
	 * column
	 * @param connector the logic concatenator that the filter applies. It may
	 * be AND or OR
	 */
	public Filter(String columnName, String operator, Date dateValue, String connector )
	{
		super(columnName, operator);
		this.setDateValue(dateValue);
		this.connector = connector;
	}

	/**
	 * @param columnName the name of the column that the filter applies to
	 * @param operator the operator to use when filtering by this column
	 * @param longValue the value that will be used when filtering by this
	 * column
	 */
	public Filter(String columnName, String operator, Long longValue)
	{
		super(columnName, operator);
		this.setLongValue(longValue);
	}

	/**
	 * The constructor is called with the column/operator/value/connector
	 * combination needed to create this filter.
	 *
	 * @param columnName the name of the column that the filter applies to
	 * @param operator the operator to use when filtering by this column
	 * @param longValue the value that will be used when filtering by this
	 * column
	 * @param connector the logic concatenator that the filter applies. It may
	 * be AND or OR
	 */
	public Filter(String columnName, String operator, Long longValue, String connector  )
	{
		super(columnName, operator);
		this.setLongValue(longValue);
		this.connector = connector;
	}

	/**
	 * @param columnName the name of the column that the filter applies to
	 * @param operator the operator to use when filtering by this column
	 * @param intValue the value that will be used when filtering by this column
	 */
	public Filter(String columnName, String operator, Integer intValue)
	{
		super(columnName, operator);
		this.setIntValue(intValue);
	}

	/**
	 * The constructor is called with the column/operator/value/connector
	 * combination needed to create this filter.
	 *
	 * @param columnName the name of the column that the filter applies to
	 * @param operator the operator to use when filtering by this column
	 * @param intValue the value that will be used when filtering by this column
	 * @param connector the logic concatenator that the filter applies. It may
	 * be AND or OR
	 */
	public Filter(String columnName, String operator, Integer intValue, String connector  )
	{
		super(columnName, operator);
		this.setIntValue(intValue);
		this.connector = connector;
	}

	/**
	 * @param columnName the name of the column that the filter applies to
	 * @param operator the operator to use when filtering by this column
	 * @param doubleValue the value that will be used when filtering by this column
	 */
	public Filter(String columnName, String operator, Double doubleValue)
	{
		super(columnName, operator);
		// Double values go through setFloatValue and are tagged VALUE_DOUBLE, a variant that
		// ArrayFilter has no counterpart for.
		this.setFloatValue(doubleValue);
	}

	/**
	 * The constructor is called with the column/operator/value/connector
	 * combination needed to create this filter.
	 *
	 * @param columnName the name of the column that the filter applies to
	 * @param operator the operator to use when filtering by this column
	 * @param doubleValue the value that will be used when filtering by this column
	 * @param connector the logic concatenator that the filter applies. It may
	 * be AND or OR
	 */
	public Filter(String columnName, String operator, Double doubleValue, String connector )
	{
		super(columnName, operator);
		this.setFloatValue(doubleValue);
		this.connector = connector;
	}

	/**
	 * The constructor is called with the column/operator combination
	 * needed to create this filter.
	 *
	 * @param columnName the name of the column that the filter applies to
	 * @param operator the operator to use when filtering by this column
	 */
	public Filter(String columnName, String operator)
	{
		// selectedValue stays 0, so getValue and getSQLQuotedValue both return null. FilterHelper
		// reads neither of them for IS NULL or IS NOT NULL.
		super(columnName, operator);
		// a value is not applicable here. Nothing to do.
	}

	/**
	 * Set the variable and implicitly the type to be used for filtering
	 *
	 * @param value the value that will be used when constructing the filtering
	 * criteria
	 */
	public void setStringValue(String value)
	{
		this.stringValue = value;
		// The tag decides which value is used, not whether the field is null. A null string still
		// selects VALUE_STRING.
		this.selectedValue = VALUE_STRING;
	}

	/**
	 * Set the variable and implicitly the type to be used for filtering
	 *
	 * @param value the value that will be used when constructing the filtering
	 * criteria
	 */
	public void setLongValue(Long value)
	{
		this.longValue = value;
		this.selectedValue = VALUE_LONG;
	}

	/**
	 * Set the variable and implicitly the type to be used for filtering
	 *
	 * @param value the value that will be used when constructing the filtering
	 * criteria, represented as a Date
	 */
	public void setDateValue(Date value)
	{
		// Keeps epoch milliseconds instead of the Date object, so later changes to the caller's
		// Date do not affect the filter. A null value throws NullPointerException here.
		this.dateValue = value.getTime();
		this.selectedValue = VALUE_DATE;
	}

	/**
	 * Set the variable and implicitly the type to be used for filtering
	 *
	 * @param value the value that will be used when constructing the filtering
	 * criteria, represented as an Integer
	 */
	public void setIntValue(Integer value)
	{
		this.intValue = value;
		this.selectedValue = VALUE_INT;
	}

	/**
	 * Set the variable and implicitly the type to be used for filtering
	 *
	 * @param value the value that will be used when constructing the filtering
	 * criteria, represented as a Double
	 */
	public void setFloatValue(Double value)
	{
		this.doubleValue = value;
		this.selectedValue = VALUE_DOUBLE;
	}

	/**
	 * Returns the value to be used with the filter's operator, as an Object
	 *
	 * @return the value to be used with the filter's operator, as an Object
	 */
	@Override
	public Object getValue()
	{
		// Dates come back as a new Date built from the stored milliseconds on each call. The other
		// types return the stored object.
		switch (this.selectedValue)
		{
			case VALUE_STRING:
				return this.stringValue;
			case VALUE_DATE:
				return new Date(this.dateValue);
			case VALUE_LONG:
				return this.longValue;
			case VALUE_INT:
				return this.intValue;
			case VALUE_DOUBLE:
				return this.doubleValue;
			default:
				return null;
		}
	}

	/**
	 * Returns quoted SQL string of the value to be used with the filter's
	 * operator, as an Object
	 *
	 * @return the quoted SQL string of the value to be used with the filter's
	 * operator as an Object
	 */
	@Override
	public Object getSQLQuotedValue()
	{
		// Strings and dates become quoted SQL literals with their single quotes doubled. Numbers
		// are returned as boxed objects, which FilterHelper appends through their string form
		// without quotes. For example, a stringValue of it's gives 'it''s', and a Long 42 stays
		// 42.
		switch (this.selectedValue)
		{
			case VALUE_STRING:
				// A null stringValue throws NullPointerException inside getEscapedString.
				return '\'' + AbstractFilter.getEscapedString(this.stringValue) + '\'';
			case VALUE_DATE:
				// The date is formatted in UTC through the shared synchronized formatter and then
				// quoted like a string.
				return '\'' + AbstractFilter.getEscapedString(
						formatDate(new Date(this.dateValue))) + '\'';
			case VALUE_LONG:
				return this.longValue;
			case VALUE_INT:
				return this.intValue;
			case VALUE_DOUBLE:
				return this.doubleValue;
			default:
				return null;
		}
	}

	/**
	 * Returns whether the filtering is going to be case sensitive or not
	 *
	 * @return true if the filtering for this filter is case sensitive. False
	 * otherwise.
	 */
	public boolean isCaseSensitive()
	{
		// FilterHelper reads this only for the FILTER_STRING_* operators. It decides whether both
		// the column and the pattern are wrapped in UCASE.
		return this.caseSensitive;
	}
}
