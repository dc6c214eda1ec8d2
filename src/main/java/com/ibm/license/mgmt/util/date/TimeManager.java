package com.ibm.license.mgmt.util.date;

import com.ibm.license.mgmt.util.copyright.Copyright;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Encapsulates mechanisms to time and date different software
 * operations (finding the current time as a <code>long</code> or
 * <code>Date</code>).
 */
public class TimeManager {

  static final String COPYRIGHT = Copyright.COPYRIGHT;

  /** Number of milliseconds in a minute. */
  public static final long ONE_MINUTE_MS = 60L * 1000L;

  /**
   * Returns time for this class. Defaults to
   * <code>System.currentTimeMillis()</code>.
   *
   * @return current time
   * @see System#currentTimeMillis()
   */
  public static long getTime() {
    // Single place to read the current time in milliseconds.
    return System.currentTimeMillis();
  }

  /**
   * Returns date for this class. Defaults to <code>new Date()</code>.
   *
   * @return current date
   * @see Date#Date()
   */
  public static Date getDate() {
    // Single place to get the current date.
    return new Date();
  }

  /**
   * Creates a new GMT Calendar. Normally a call to
   * {@link Calendar#getInstance()} will return a Calendar instance with
   * the server's or client's time zone which is not what we want.
   *
   * @return a Calendar instance with GMT (= UTC) time zone
   * @see Calendar#getInstance()
   */
  public static Calendar getGmtCalendar() {
    // Each call returns a new calendar set to the current instant in UTC.
    return Calendar.getInstance(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
  }

}
