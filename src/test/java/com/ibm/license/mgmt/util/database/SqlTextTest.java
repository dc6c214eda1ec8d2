/*
 * Checks the SQL text helpers against exact strings: SqlUtility.SqlQuery assembling a SELECT from
 * its parts, DBUtility building IN, BETWEEN and WHERE fragments and quoting values, and SqlUtility
 * turning an SQLException into an exception that carries a message id. Each test only builds
 * strings or exception objects, so no database connection is needed and the tests share no state.
 */
package com.ibm.license.mgmt.util.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

class SqlTextTest {

	@Test
	void sqlQueryBuildsASelect() {
		SqlUtility.SqlQuery query = new SqlUtility.SqlQuery("a.id", "A_ITEMS a", "a.id > 0", null, "a.id");
		query.addTable("ITEMS");
		query.addTable("A_ITEMS a");
		query.innerJoinTable("B", "a.id = B.id");
		query.setGroupBy("a.id");
		query.setHaving("COUNT(*) > 1");
		query.setWithTable("t AS (SELECT 1 FROM B)");
		// Expected order: the WITH text comes first, the re-added "A_ITEMS a" is listed once, and
		// B is joined by a comma with its condition ANDed into the WHERE. GROUP BY, HAVING and
		// then the fifth constructor argument as ORDER BY follow.
		assertEquals("WITH t AS (SELECT 1 FROM B) SELECT a.id FROM A_ITEMS a,ITEMS,B WHERE a.id > 0 AND a.id = B.id"
				+ " GROUP BY a.id HAVING COUNT(*) > 1 ORDER BY a.id", query.toString());

		// When the FROM text already holds a JOIN, the expected text shows innerJoinTable writing
		// an explicit INNER JOIN clause, and the later addTable("B") leaves the FROM text
		// unchanged.
		SqlUtility.SqlQuery joins = new SqlUtility.SqlQuery("*", "A JOIN B ON A.x = B.x", null);
		joins.innerJoinTable("C", "B.x = C.x");
		joins.addTable("B");
		assertEquals("SELECT * FROM A JOIN B ON A.x = B.x INNER JOIN C ON B.x = C.x", joins.toString());
	}

	@Test
	void buildsInAndBetweenClauses() {
		// Strings are quoted with embedded quotes doubled. An empty number list falls back to the
		// given default (0 here), an empty int array gives -1 and a null array gives null. The
		// list and single-value forms write "IN( " while the array forms write "IN (".
		assertEquals(" IN( 'a', 'it''s' )", DBUtility.buildInClause(Arrays.asList("a", "it's")));
		assertEquals(" IN( 'x' )", DBUtility.buildInClause("x"));
		assertEquals(" IN( 0 )", DBUtility.buildInClauseNums(Arrays.<Long>asList(), 0));
		assertEquals(" IN (1,2)", DBUtility.buildInClause(new long[] { 1, 2 }));
		assertEquals(" IN (-1)", DBUtility.buildInClause(new int[0]));
		assertEquals(" NOT IN (3)", DBUtility.buildNotInClause(new long[] { 3 }));
		assertNull(DBUtility.buildInClause((Number[]) null));

		Date start = DBUtility.parseDate("2013-11-06 10:00:00.000");
		Date end = DBUtility.parseDate("2013-11-07 10:00:00.000");
		// With these two flags the clause is half-open: the start column at or before the date and
		// the end column strictly after it.
		assertEquals("( t.s<='2013-11-06 10:00:00.000' AND t.e>'2013-11-06 10:00:00.000') ",
				DBUtility.buildGmtBetweenClause("t", start, "s", "e", true, false));
		// The four-argument form uses an inclusive BETWEEN over the two columns instead.
		assertEquals("'2013-11-06 10:00:00.000' BETWEEN t.s AND t.e", DBUtility.buildGmtBetweenClause("t", start, "s", "e"));
		// The day form prints only the day part of each date, dropping the time of day.
		assertEquals("t.d BETWEEN '2013-11-06' AND '2013-11-07' ", DBUtility.buildDayBetweenClause("t", "d", start, end));
		// This overload gives null, not text, when its second argument is null.
		assertNull(DBUtility.buildDayBetweenClause("t", null, "s", "e"));
		// Overlap test: a row matches when its period ends at or after the range start and starts
		// at or before the range end.
		assertEquals("('2013-11-06 10:00:00.000' <=t.e AND '2013-11-07 10:00:00.000' >= t.s) ",
				DBUtility.buildGmtExtendedBetweenClause("t", "s", "e", start, end));
		// The column names are fixed to adm.usage_comp; each array becomes an IN list, and the two
		// lists are joined by AND.
		assertEquals("adm.usage_comp.division_id IN (1) AND adm.usage_comp.agent_id IN (2,3)",
				DBUtility.buildUsageAgentClause(new Long[] { 1L }, new Long[] { 2L, 3L }));
	}

	@Test
	void appendsWhereConditionsOnce() {
		StringBuffer where = new StringBuffer();
		// appendWhere joins conditions with AND, skips a condition already present and ignores
		// null, so the third and fourth calls leave the buffer unchanged.
		DBUtility.appendWhere(where, "a = 1");
		DBUtility.appendWhere(where, "b = 2");
		DBUtility.appendWhere(where, "a = 1");
		DBUtility.appendWhere(where, null);
		assertEquals("a = 1 AND b = 2", where.toString());
	}

	@Test
	void printsValues() {
		// printString only doubles quotes and adds no surrounding quotes, unlike printDay and
		// printGmtDate.
		assertEquals("it''s ''x''", DBUtility.printString("it's 'x'"));
		assertEquals("'2013-11-06'", DBUtility.printDay(DBUtility.parseDay("2013-11-06")));
		assertEquals("'9999-12-31 23:59:59.997'", DBUtility.printGmtDate(DBUtility.GMT_MAX_END_TIMESTAMP));
	}

	/**
	 * Maps an SQLException with the given SQL code and state, and keeps only the message id of the
	 * result.
	 */
	private static String mapped(int errorCode, String state) {
		return SqlUtility.sqlToSlmException(new SQLException("failed", state, errorCode)).getErrorCode();
	}

	@Test
	void mapsDb2ErrorCodesToProductIds() {
		assertEquals("CODIF6006E", mapped(0, null));
		assertEquals("CODIF2805E", mapped(0, "POOLER_EMPTY"));
		assertEquals("CODDB2002E", mapped(0, "02000"));
		assertEquals("CODDB2003E", mapped(0, "70001"));
		assertEquals("CODDB2003E", mapped(-803, "23505"));
		assertEquals("CODIF6007E", mapped(-30081, "08001"));
		assertEquals("CODDB3021E", mapped(-911, "40001"));
		assertEquals("CODDB2001E", mapped(-1476, "40506"));
		// Message text containing SQLCODE=-911 wins over the code and state: the same code and
		// state without it map to CODDB2001E on the line above.
		assertEquals("CODDB3021E", SqlUtility.sqlToSlmException(new SQLException("SQLCODE=-911", "40506", -1476)).getErrorCode());
		// The code alone does not decide: -952 gives CODDB2009E only with state 57014, and
		// otherwise the generic CODDB2001E.
		assertEquals("CODDB2009E", mapped(-952, "57014"));
		assertEquals("CODDB2001E", mapped(-952, "57000"));
		assertEquals("CODDB3018E", mapped(-302, "22001"));
		// Codes other than -30081 still give CODIF6007E with state 40003 or 08001, so here the
		// state decides.
		assertEquals("CODIF6007E", mapped(-99999, "40003"));
		assertEquals("CODIF6007E", mapped(-4499, "08001"));

		// For a chain, sqlToSlmException expects the id of the -803/23505 pair from the next
		// exception, while sqlToLmtException expects the generic id, so only the former looks past
		// the first exception.
		SQLException chained = new SQLException("batch", "XX000", -4229);
		chained.setNextException(new SQLException("dup", "23505", -803));
		assertEquals("CODDB2003E", SqlUtility.sqlToSlmException(chained).getErrorCode());
		assertEquals("CODDB2001E", SqlUtility.sqlToLmtException(chained).getErrorCode());

		// An unmatched code and state give the generic id, carrying the message and the SQL code
		// as text parameters.
		com.ibm.license.mgmt.util.exceptions.SlmException generic = SqlUtility.sqlToSlmException(new SQLException("no table", "42704", -204));
		assertEquals("CODDB2001E", generic.getErrorCode());
		assertEquals(Arrays.asList("no table", -204), Arrays.asList(generic.getTextParameters()));
		assertEquals("CODDB3021E", SqlUtility.sqlToLmtException(new SQLException("deadlock", "40001", -911)).getErrorCode());
	}
}
