/*
 * Stores the values of an IN filter as one typed array and renders them as a parenthesized SQL
 * list; the constructor or setter that was called decides the array's type. Each setter drops null
 * elements and records that it saw one in isNullIncluded, which FilterHelper uses to add an OR
 * column IS NULL term. Dates are kept as epoch milliseconds and rebuilt as Date objects by
 * getArray; getSQLQuotedValue then formats them in UTC and quotes them, while numbers are emitted
 * unquoted. getValue always throws, so callers must use getArray or getSQLQuotedValue.
 */
package com.ibm.license.mgmt.util.filters;

import com.ibm.license.mgmt.util.copyright.Copyright;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The filtering criteria for an array (list) of values
 *
 */
public class ArrayFilter extends AbstractFilter
{
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Only the array that matches selectedValue is read. Calling another setter leaves the earlier
	 * array in place but switches which one is used.
	 */
	private String[] stringArrValue = null;
	private Long[] dateArrValue = null;
	private Long[] longArrValue = null;
	private Integer[] intArrValue = null;
	
	public static final String FILTER_IN = "IN";

	/**
	 * If one the values in the filter array is null 
	 * filter must be appended with "OR column IS NULL"
	 */
	private boolean isNullIncluded;
	
	/**
	 * Creates an ArrayFilter object to filter by a column which is of type
	 * String.
	 *
	 * @param columnName the name of the column that will be used for the
	 * filtering
	 *
	 * @param operator the operator that will be used for the filtering
	 *
	 * @param stringArrValue the array of String objects to use with the operator
	 * when filtering
	 *
	 *
	 */
	public ArrayFilter(String columnName, String operator,
			String[] stringArrValue)
	{
		super(columnName, operator);
		this.setStringArrayValue(stringArrValue);
	}

	/**
	 * Creates an ArrayFilter object to filter by a column which is of type Date
	 *
	 * @param columnName the name of the column that will be used for the
	 * filtering
	 *
	 * @param operator the operator that will be used for the filtering
	 *
	 * @param dateArrValue the array of Date objects to use with the operator for
	 * filtering
	 */
	public ArrayFilter(String columnName, String operator, Date[] dateArrValue)
	{
		super(columnName, operator);
		this.setDateArrayValue(dateArrValue);
	}

	/**
	 * Creates an ArrayFilter object to filter by a column which is of type Long
	 *
	 * @param columnName the name of the column that will be used for the
	 * filtering
	 *
	 * @param operator the operator that will be used for the filtering
	 *
	 * @param longArrValue the array of Long objects to use with the operator for
	 * filtering
	 */
	public ArrayFilter(String columnName, String operator,
			Long[] longArrValue)
	{
		super(columnName, operator);
		this.setLongArrayValue(longArrValue);
	}

	/**
	 * Creates an ArrayFilter object to filter by a column which is of type
	 * Integer
	 *
	 * @param columnName the name of the column that will be used for the
	 * filtering
	 *
	 * @param operator the operator that will be used for the filtering
	 *
	 * @param intArrValue the array of Integer objects to use with the operator
	 * for filtering
	 */
	public ArrayFilter(String columnName, String operator,
			Integer[] intArrValue)
	{
		super(columnName, operator);
		this.setIntArrayValue(intArrValue);
	}

	/**
	 * Set the string values of the filter
	 *
	 * @param stringArray the array of String objects to use with the filter's
	 * operator for filtering.
	 */
	public void setStringArrayValue(final String[] stringArray)
	{
		// make sure we insert only non null values
		final List<String> values = new ArrayList<String>();
		// A null stringArray throws NullPointerException here. An array that holds only nulls
		// yields an empty list, which renders as ().
		for(int i=0;i<stringArray.length;i++)
		{
			if(null == stringArray[i]) {
				// This flag is only ever set and never cleared, so it stays true across later
				// setter calls on the same filter.
				isNullIncluded = true;
			}else {
				values.add(stringArray[i]);
			}
		}	
		
		// convert the list to the array
		stringArrValue = values.toArray(new String[0]);
		// Switches getArray and getSQLQuotedValue over to the string array.
		this.selectedValue = VALUE_STRING;
	}

	/**
	 * Set the long values for filter
	 *
	 * @param longArray the array of Long objects to use with the filter's
	 * operator for filtering.
	 */
	public void setLongArrayValue(final Long[] longArray)
	{
		// make sure we insert only non null values
		final List<Long> values = new ArrayList<Long>();
		for(int i=0;i<longArray.length;i++)
		{
			if(null == longArray[i]) {
				isNullIncluded = true;
			} else {
				values.add(longArray[i]);
			}
		}

		// convert the list to the array
		longArrValue = values.toArray(new Long[0]);
		this.selectedValue = VALUE_LONG;
	}

	/**
	 * Set the date values for the filter
	 *
	 * @param dateArray the array of Date objects to use with the filter's
	 * operator for filtering.
	 */
	public void setDateArrayValue(final Date[] dateArray)
	{
		// make sure we insert only non null values
		final List<Long> values = new ArrayList<Long>();
		for (final Date d : dateArray)
		{
			if (null == d) {
				isNullIncluded = true;
			} else {
				// Stored as epoch milliseconds. getArray builds fresh Date objects from these, so
				// later changes to the caller's Date objects do not reach the filter.
				values.add(d.getTime());
			}
		}
		this.dateArrValue = values.toArray(new Long[0]);
		this.selectedValue = VALUE_DATE;
	}

	/**
	 * Set the integer values for the filter
	 *
	 * @param intArray the array of Integer objects to use with the filter's
	 * operator for filtering.
	 */
	public void setIntArrayValue(final Integer[] intArray)
	{
		// make sure we insert only non null values
		final List<Integer> values = new ArrayList<Integer>();
		for(int i=0;i<intArray.length;i++)
		{
			if(null == intArray[i])
			{
				isNullIncluded = true;
			}
			else
			{
				values.add(intArray[i]);
			}
		}	
		// convert the list to the array
		this.intArrValue = values.toArray(new Integer[0]);
		this.selectedValue = VALUE_INT;
	}

	/**
	 * This method is not applicable to the ArrayFilter class, since there are
	 * no values that can be represented as a single object.
	 *
	 * @throws RuntimeException always
	 */
	@Override
	public Object getValue()
	{
		 throw new RuntimeException(
		   "The getValue is not supported for ArrayFilter");
	}

	/**
	 * Get the array of values for the filter
	 *
	 * @return the array of values for the filter
	 */
	public Object[] getArray()
	{
		// For strings, longs and integers this returns the stored arrays themselves. For dates it
		// builds a new Date array on each call. A selectedValue of 0 gives null.
		switch (this.selectedValue)
		{
			case VALUE_STRING:
				return this.stringArrValue;
			case VALUE_DATE:
			{
				final Date[] dateArr = new Date[this.dateArrValue.length];
				for (int i = 0; i < this.dateArrValue.length; i++)
				{
					dateArr[i] = new Date(this.dateArrValue[i]);
				}
				return dateArr;
			}
			case VALUE_LONG:
				return this.longArrValue;
			case VALUE_INT:
				return this.intArrValue;
			default:
				return null;
		}
	}

	/**
	 * Builds a comma-separated list in parentheses and skips null elements. With quote set, each
	 * element is escaped and wrapped in single quotes, and Date elements are first formatted in
	 * UTC. For example, {"a", "b'c"} quoted gives ('a','b''c'), while {1, 2} unquoted gives (1,2).
	 */
	private String createSQLStringFromArray(final Object[] array,
			final boolean quote)
	{
		final StringBuffer sb = new StringBuffer();

		sb.append("(");
		// Tracks whether a comma is needed. It is keyed on the first non-null element rather than
		// index 0, so skipped nulls never leave a leading comma.
		boolean isFirst = true;
		for (int i = 0; i < array.length; i++)
		{
			if (null != array[i])
			{
				if (isFirst)
				{
					isFirst = false;
				}
				else
				{
					sb.append(",");
				}
				if (quote)
				{
					sb.append('\'');
					sb.append(AbstractFilter.getEscapedString(array[i] instanceof Date
							? formatDate((Date) array[i]) : array[i].toString()));
					sb.append('\'');
				}
				else
				{
					sb.append(array[i].toString());
				}
			}
		}
		sb.append(")");

		return sb.toString();
	}

	/**
	 * return an Object to be used to represent the SQLQuoted version of the
	 * array of values
	 *
	 * @return the Object to be used to represent the SQLQuoted version of the
	 * array of values
	 */
	@Override
	public Object getSQLQuotedValue()
	{
		// getArray turns dates back into Date objects, which createSQLStringFromArray recognises
		// and formats as timestamps.
		Object dataArray[] = this.getArray();

		switch (this.selectedValue)
		{
			// Strings and dates are quoted as SQL literals, and longs and integers are written
			// bare. There is no double variant here, and a filter with no value set returns null.
			case VALUE_STRING:
				return createSQLStringFromArray(dataArray, true);
			case VALUE_DATE:
				return createSQLStringFromArray(dataArray, true);
			case VALUE_LONG:
				return createSQLStringFromArray(dataArray, false);
			case VALUE_INT:
				return createSQLStringFromArray(dataArray, false);
			default:
				return null;
		}
	}
	
	/**
	 * FilterHelper reads this to decide whether to add OR column IS NULL inside the IN clause.
	 */
	public boolean isNullIncluded() {
		return isNullIncluded;
	}
}
