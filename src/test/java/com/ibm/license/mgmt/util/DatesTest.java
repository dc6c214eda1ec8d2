package com.ibm.license.mgmt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.license.mgmt.util.database.DBUtility;

import java.sql.Timestamp;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The tests run in the default time zone America/New_York (pom.xml), where a local-time slip shows
 * as the previous day.
 */
class DatesTest {

	// 2013-11-06 01:30:00.000 UTC, the evening of 2013-11-05 in New York
	private static final long MOMENT = 1383701400000L;

	@Test
	void dateValueKeepsTheUtcDay() {
		DateValue day = new DateValue(MOMENT);
		assertEquals("2013-11-06", day.toString());
		assertEquals(DBUtility.parseDate("2013-11-06 00:00:00.000"), day.getGmtLastMidNightDate());
		assertEquals(DBUtility.parseDate("2013-11-07 00:00:00.000").getTime(), day.getGmtNextMidNightMillis());
		assertEquals(DBUtility.parseDate("2013-11-06 02:00:00.000").getTime(), day.getGmtSqlDate().getTime());
		assertEquals("2013-11-05", day.getPreviousDay().toString());
		assertEquals(DBUtility.parseDate("2013-11-06 01:30:00.000"), DateValue.parseDate("2013-11-06 01:30:00.000"));
		assertThrows(IllegalArgumentException.class, () -> DateValue.parseDate("06.11.2013"));
	}

	@Test
	void dateValueOfTheLastDayOfTheYearEndsOnTheFirstOfJanuary() {
		DateValue day = new DateValue(DBUtility.parseDate("2013-12-31 23:59:59.999").getTime());
		assertEquals("2014-01-01", DBUtility.formatDay(day.getGmtNextMidNightDate()));
	}

	@Test
	void localDateKeepsTheWallClockOfItsDbString() throws Exception {
		LocalDate local = LocalDate.parseDBString("2013-11-06-12.30.45.123456");
		assertEquals("2013-11-06-12.30.45.000000", local.getDateAsDBString());
		assertEquals(DBUtility.parseDate("2013-11-06 12:30:45.000").getTime(), local.getTime());
		assertEquals("2013-11-06-12.30.00.000000", LocalDate.parseDBString("2013-11-06-12.30").toString());
		assertEquals(local, LocalDate.parseDateAsLocal(local.getDateAsLocal()));
	}

	@Test
	void dbUtilityFormatsParsesAndAddsTimeInUtc() {
		Date moment = new Date(MOMENT);
		assertEquals("2013-11-06 01:30:00.000", DBUtility.formatDate(moment));
		assertEquals("2013-11-06 01:30:00", DBUtility.formatDateTime(moment));
		assertEquals("2013-11-06", DBUtility.formatDay(moment));
		assertEquals("2013-11-05 20:30:00.000", DBUtility.formatDateNoTZ(moment));
		assertEquals(moment, DBUtility.parseDate("2013-11-06 01:30:00.000"));
		Timestamp ts = DBUtility.parseTimestamp("2013-11-06 01:30:00.5");
		assertEquals(500000000, ts.getNanos());
		assertEquals(MOMENT + 500, ts.getTime());
		assertEquals("2014-12-07 03:31:00.000", DBUtility.formatDate(DBUtility.addTime(moment, 1, 1, 1, 2, 1)));
		assertEquals("2013-11-05 00:30:00.000", DBUtility.formatDate(DBUtility.addTime(moment, -1, -1, 0)));
		assertThrows(IllegalArgumentException.class, () -> DBUtility.parseDay("x"));
	}
}
