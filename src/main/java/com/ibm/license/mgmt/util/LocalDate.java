package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.util.copyright.Copyright;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This class has the logic related to keeping the dates in local time. The
 * values entered will be dates in the local time of the machine running this
 * code. The factory methods are null protected i.e. if null is passed, then
 * null is going to be returned.
 */
public class LocalDate {

	static final String COPYRIGHT = Copyright.COPYRIGHT;
	private static String dbDateFormatStore = "yyyy-MM-dd-HH.mm.ss.000000";
	private static String dbDateFormatParse = "yyyy-MM-dd-HH.mm.ss";
	private static String dbDateFormatParseWithoutSeconds = "yyyy-MM-dd-HH.mm";

	/**
	 * Holds the local wall-clock reading stored as if it were UTC millis. Noon local in UTC+2 is
	 * the instant 10:00 UTC, but it is stored as 12:00 UTC millis.
	 */
	private long time;

	/**
	 * Leaves time at 0. Only the factory uses it, and it calls setLocalDate straight away.
	 */
	private LocalDate() {

	}

	/**
	 * @param ld
	 *            The copy c'tor
	 */
	public LocalDate(LocalDate ld) {
		this.time = ld.time;
	}

	/**
	 * @param time
	 */
	public LocalDate(long time) {
		this.time = time;
	}

	/**
	 * @param d
	 * @return
	 * 
	 *         This is a factory method which can be null protected unike the
	 *         c'tors
	 */
	public static LocalDate parseDateAsLocal(Date d) {
		if (d == null) {
			return null;
		}
		LocalDate ld = new LocalDate();
		ld.setLocalDate(d);
		return ld;

	}

	/**
	 * @param s
	 * @return
	 * 
	 *         This is a factory method which can be null protected unlike the
	 *         c'tor
	 * @throws ParseException
	 */
	public static LocalDate parseDBString(String s) throws ParseException {
		if (s == null) {
			return null;
		}

		String parseFormat = dbDateFormatParse;
		// If no seconds are available, change the parsing as it is possible for
		// the TP to contain no seconds
		if (s.length() == dbDateFormatParseWithoutSeconds.length()) {
			parseFormat = dbDateFormatParseWithoutSeconds;
		}

		SimpleDateFormat sdf = new SimpleDateFormat(parseFormat, Locale.US);

		String parsedString = s.trim();

		if (parsedString.length() > parseFormat.length()) {
			parsedString = parsedString.substring(0, parseFormat.length());
		}

		try {
			Date d = sdf.parse(parsedString);

			return parseDateAsLocal(d);

		} catch (ParseException pe) {
			throw pe;
		}

	}

	public Date getDateAsLocal() {
		Calendar cal = Calendar.getInstance();
		// Reverses setLocalDate by subtracting the offset in force at the stored value.
		cal.setTimeInMillis(time - cal.getTimeZone().getOffset(time));
		return cal.getTime();
	}
	
	public Calendar getDateAsLocalCalendar() {
		Date d = this.getDateAsLocal();
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		return cal;
	}

	public String getDateAsDBString() {
		SimpleDateFormat sdf = new SimpleDateFormat(dbDateFormatStore, Locale.US);
		Date dateAsLocal = getDateAsLocal();

		return sdf.format(dateAsLocal);
	}

	/**
	 * @param d
	 */
	private void setLocalDate(Date d) {
		// getTimezoneOffset returns minutes and is negative east of UTC. In UTC+2 it gives -120,
		// so 7,200,000 ms are added.
		this.time = d.getTime() - d.getTimezoneOffset() * TimeManager.ONE_MINUTE_MS;
	}

	/**
	 * @return the stored time value
	 */
	public long getTime() {
		return this.time;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof LocalDate) {
			if (this.time == ((LocalDate) o).time) {
				return true;
			}
		} else if (o instanceof Date) {
			
			// A Date is equal when its local reading matches. A null Date gives false.
			LocalDate otherLD = LocalDate.parseDateAsLocal((Date) o);
			return this.equals(otherLD);
			
		}
		return false;
	}

	@Override
	public String toString() {
		return getDateAsDBString();
	}

	/**
	 * @return the hashcode of this object
	 */
	@Override
	public int hashCode() {
		// Uses only the low 32 bits of time, which keeps it consistent with equals.
		return (int) time;
	}

}
