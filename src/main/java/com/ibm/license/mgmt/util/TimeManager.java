package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.util.copyright.Copyright;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeManager 
{
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** One minute measured in milliseconds */
	public final static long ONE_MINUTE_MS = 60L*1000L;
	
	/**
	 * @return the current time as measured in milliseconds
	 */
	public static long getTime()
	{
		return System.currentTimeMillis();
	}
	
	/**
	 * @return the date currently
	 */
	public static Date getDate()
	{
		return new Date();
	}
	
	/**
	 * @return the current date as a calendar in the UTC time zone
	 */
	public static Calendar getGmtCalendar()
	{
		// Returns a new calendar at the current instant on every call. Its fields are UTC, so
		// there are no daylight-saving shifts.
		return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	}

}
