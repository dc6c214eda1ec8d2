package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.util.copyright.Copyright;
import com.ibm.license.mgmt.util.database.DBUtility;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class implemented the logic for computing the proper values for
 * first / last day. 
 * This is the ONLY choke-point for all dates !!!, 
 * Since it will do the computation only once
 * and then all values are served from the fields. 
 */
public class DateValue {

	static final String COPYRIGHT = Copyright.COPYRIGHT;
	private final Date gmtLastMidNightDate;  // this is the date col in the measurement table
	private final Date gmtNextMidNightDate;
	private final long gmtLastMidNightMillis;
	private final long gmtNextMidNightMillis;
	private final Timestamp gmtLastMidNightTimestamp;
	private final Timestamp gmtNextMidNightTimestamp;
	private final java.sql.Date gmtSqlDate;			
	private final java.sql.Date gmtNextDaySqlDate;

	// Constants for dates format
	// Used for ALL DB inserts !!!! - DO NOT MODIFY !!!!
	public static final String dbDateFormat = "yyyy-MM-dd HH:mm:ss.SSS"; 
	/**
	 * GMT_DAY_FORMAT is built from this pattern and GMT_DATE_FORMAT from dbDateFormat. Changing
	 * either one changes both formatting and parsing.
	 */
	public static final String dbDayFormat = "yyyy-MM-dd"; 
		
	/*
	 * Constructor 
	 * Do NOT call unless well understand the date computation logic
	 * 
	 * Same as the Calendar constructor, but with (Millis) Long as arg
	 * 
	 */
	public DateValue (Long measureTime) {
		
		// A null measureTime fails on unboxing. The calendar is in UTC, so every derived value
		// follows the UTC day, whatever the JVM default zone is.
		Calendar gmtCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		gmtCal.setTimeInMillis(measureTime);
		Calendar lastMidnightCal = getLastMidNightCalendar(gmtCal);
		this.gmtLastMidNightDate = lastMidnightCal.getTime();
		this.gmtLastMidNightMillis = this.gmtLastMidNightDate.getTime();
		this.gmtLastMidNightTimestamp = new Timestamp(this.gmtLastMidNightMillis);

		// The SQL date is taken two hours after UTC midnight, so it stays inside the same UTC day.
		// For example, 06-NOV 00:00 UTC gives 06-NOV 02:00 UTC.
		lastMidnightCal.add(Calendar.HOUR_OF_DAY,2);
		this.gmtSqlDate = new java.sql.Date(lastMidnightCal.getTimeInMillis());
		// Restores midnight so the next-day values below start at 00:00 and not at 02:00.
		lastMidnightCal.add(Calendar.HOUR_OF_DAY,-2);
		
		// In UTC a day is always 24 hours, and add carries over month and year ends: 31-DEC
		// becomes 01-JAN.
		lastMidnightCal.add(Calendar.DAY_OF_YEAR,1);
		this.gmtNextMidNightDate = lastMidnightCal.getTime();
		this.gmtNextMidNightMillis = this.gmtNextMidNightDate.getTime();
		this.gmtNextMidNightTimestamp = new Timestamp(this.gmtNextMidNightMillis);
		
		// The next day's SQL date is offset by two hours in the same way as gmtSqlDate.
		lastMidnightCal.add(Calendar.HOUR_OF_DAY,2);
		this.gmtNextDaySqlDate = new java.sql.Date(lastMidnightCal.getTimeInMillis());		
	} 


	/*
	 * Constructor using Calendar 
	 * Do NOT call unless well understand the date computation logic
	 * 
	 */
	public DateValue(Calendar measureCal) {
		
		// The clone keeps the caller's calendar untouched. setTimeZone keeps the instant and only
		// changes how its fields are read.
		Calendar gmtCal = (Calendar) measureCal.clone();
		gmtCal.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		Calendar lastMidnightCal = getLastMidNightCalendar(gmtCal);
		this.gmtLastMidNightDate = lastMidnightCal.getTime();
		this.gmtLastMidNightMillis = this.gmtLastMidNightDate.getTime();
		this.gmtLastMidNightTimestamp = new Timestamp(this.gmtLastMidNightMillis); 

		lastMidnightCal.add(Calendar.HOUR_OF_DAY,2);
		this.gmtSqlDate = new java.sql.Date(lastMidnightCal.getTimeInMillis());
		lastMidnightCal.add(Calendar.HOUR_OF_DAY,-2);
		
		lastMidnightCal.add(Calendar.DAY_OF_YEAR,1);
		this.gmtNextMidNightDate = lastMidnightCal.getTime();
		this.gmtNextMidNightMillis = this.gmtNextMidNightDate.getTime();
		this.gmtNextMidNightTimestamp = new Timestamp(this.gmtNextMidNightMillis);
		
		lastMidnightCal.add(Calendar.HOUR_OF_DAY,2);
		this.gmtNextDaySqlDate = new java.sql.Date(lastMidnightCal.getTimeInMillis());
		
	}

	
	/**
	 * return Last MidNight Date Start of day scan time. 
	 * The actually day of last measurements - this 06-NOV-2013
	 * Will be 06-NOV-2013 00:00:00.000 ( in memory mode
	 * will be stored on DB as 07-NOV-2013 00:00:00.000 ) 
	 * @return Date 
	 */
	public Date getGmtLastMidNightDate() {return gmtLastMidNightDate; }
	
	/**
	 * return Next MidNight Date
	 * The actually day of last measurements - this 06-NOV-2013
	 * Will be 07-NOV-2013 00:00:00.000 ( in memory mode
	 * Will be stored on DB as 08-NOV-2013 00:00:00.000 ) 
	 * @return Date 
	 */
	public Date getGmtNextMidNightDate() {return gmtNextMidNightDate; }

	/**
	 * return Last MidNight Date in Millis
	 * The actually day of last measurements - this 06-NOV-2013
	 * Will be 06-NOV-2013 00:00:00.000 ( in memory mode
	 * Will be stored on DB as 07-NOV-2013 00:00:00.000) 
	 * @return long 
	 */
	public long getGmtLastMidNightMillis() {return gmtLastMidNightMillis; }

	/**
	 * return Next MidNight Date in Millis
	 * The actually day of last measurements - this 06-NOV-2013
	 * Will be 07-NOV-2013 00:00:00.000 ( in memory mode
	 * Will be stored on DB as 08-NOV-2013 00:00:00.000 ) 
	 * @return long 
	 */
	public long getGmtNextMidNightMillis() {return gmtNextMidNightMillis; }

	/**
	 * return Last MidNight Date using Timestamp
	 * The actually day of last measurements - this 06-NOV-2013
	 * Will be 06-NOV-2013 00:00:00.000 ( in memory mode
	 * Will be stored on DB as 07-NOV-2013 00:00:00.000) 
	 * @return Timestamp 
	 */
	public Timestamp getGmtLastMidNightTimestamp() {return gmtLastMidNightTimestamp; }
	
	/**
	 * @return the gmtNextMidNightTimestamp
	 */
	public Timestamp getGmtNextMidNightTimestamp() {
		return gmtNextMidNightTimestamp;
	}


	/**
	 * return Last MidNight sqlDate
	 * The actually day of last measurements - this 06-NOV-2013
	 * Will be stored on DB as 07-NOV-2013 00:00:00.000) 
	 * @return sqlDate 
	 */
	public java.sql.Date getGmtSqlDate() {return gmtSqlDate; }
	
	/**
	 * return Next Day sqlDate
	 * The actually day of last measurements - this 06-NOV-2013
	 * Will be stored on DB as 08-NOV-2013 00:00:00.000) 
	 * @return sqlDate
	 */
	public java.sql.Date getGmtNextDaySqlDate() { return gmtNextDaySqlDate; }
	

	/** 
	 * provides a String represent of the archive date 
	 * 
	 * @return The string representation 
	 */
	@Override
	public String toString() {
		// use the yyyy-MM-dd format 
		return formatDay(gmtSqlDate);
	}
	
	/**
	 * Format a date according to pattern: yyyy-MM-dd
	 * 
	 * @param date
	 * @return String
	 */
	public synchronized static String formatDay(Date date) {
		// Synchronized because the shared SimpleDateFormat must not be used by two threads at
		// once. GMT_DAY_FORMAT formats the day in UTC.
		if (date == null) {
			return null;
		} else {
			return GMT_DAY_FORMAT.format(date);
		}
	}
	
	/**
	 * Compute the prev day ( in GMT)
	 */
    public DateValue getPreviousDay() {
        // The constructor below sets the time of day back to midnight, so the result always starts
        // at UTC midnight.
        Date daDate = DBUtility.addTime(getGmtLastMidNightDate(), 0, 0, -1, 0, 0);
        Calendar gmtCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // compute the cal for the new date ( previous date with time set to 00:00:00.000)
        gmtCal.setTime(daDate);
        return new DateValue(gmtCal); // the date value will compute the last midnight
    }

	//
	// formatters for GMT. - "yyyy-MM-dd"
	//
	protected final static DateFormat GMT_DAY_FORMAT = new SimpleDateFormat(dbDayFormat, Locale.US);
	
	// for parser purposes
	private static final DateFormat GMT_DATE_FORMAT = new SimpleDateFormat(dbDateFormat, Locale.US);

	static {
		GMT_DAY_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		GMT_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Parses a date from DB date representation.
	 * 
	 * @param gmtDate
	 *            String (in the form 'yyyy-MM-dd HH:mm:ss.SSS')
	 * @return Date
	 */
	public synchronized static Date parseDate(String gmtDate) {

		// Any failure, including a null or an unparsable string, comes out as
		// IllegalArgumentException. The shared formatter parses in UTC and from the start of the
		// string.
		try {
			return GMT_DATE_FORMAT.parse(gmtDate);

		} catch (Exception pe) {
			throw new IllegalArgumentException("input not valid " + gmtDate);
		}
	}
	
	
	/*
	 * Get the calendar of last mid night.. 
	 * 
	 * This is the ONLY place where we set TimeStamps 
	 * this is a management policy, 
	 * means, if we change the archive cycle time from daily to every 6 hours
	 * this is the place where we make the change.
	 * 
	 *  
	 * @param origGmtCal -- the calendar to compute the MID NIGHT values from (not modified)
	 * 
	 * return a copy set to the last mid night
	 */
	private Calendar getLastMidNightCalendar(Calendar origGmtCal) {

		// Works on a copy, so the caller's calendar keeps its time.
		Calendar gmtCal = (Calendar) origGmtCal.clone();
		
		// Reading a field makes the calendar compute its fields from the instant in UTC before any
		// of them are overwritten.
		gmtCal.get(Calendar.DAY_OF_MONTH);
		// Clearing the time fields gives the start of the UTC day. For example, 06-NOV
		// 17:45:12.345 becomes 06-NOV 00:00:00.000.
		gmtCal.set(Calendar.MINUTE, 0);
		gmtCal.set(Calendar.SECOND, 0);
		gmtCal.set(Calendar.HOUR_OF_DAY, 0);
		gmtCal.set(Calendar.MILLISECOND, 0);		
		
		return gmtCal;
		
	}

	
}
