/*
 * Checks that the filters in a FiltersContainer turn into SQL text: FilterHelper builds the WHERE
 * part and SortedColumnHelper the ORDER BY part from the same container. It also covers when a
 * FixDateFilter lets null rows through, and that a copied container gets its own filter list.
 */
package com.ibm.license.mgmt.util.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

class FilterHelperTest {

	// 2013-11-06 10:20:30.400 UTC
	private static final Date DAY = new Date(1383733230400L);

	@Test
	void buildsTheWhereAndOrderByTextOfAContainer() throws Exception {
		FiltersContainer fc = new FiltersContainer();
		// The quote is doubled and _ and % are escaped with a backslash so they match literally;
		// without a fourth argument both the column and the pattern are upper-cased.
		fc.addFilter(new Filter("name", Filter.FILTER_STRING_CONTAINS, "it's_50%"));
		// A fourth argument of true drops the upper-casing.
		fc.addFilter(new Filter("code", Filter.FILTER_STRING_DOES_NOT_START_WITH, "Ab", true));
		// The null element is left out of the list and becomes OR id IS NULL inside the same
		// parentheses.
		fc.addFilter(new ArrayFilter("id", ArrayFilter.FILTER_IN, new Long[] { 1L, null, 3L }));
		fc.addFilter(new ArrayFilter("kind", ArrayFilter.FILTER_IN, new String[] { "a'b", "c" }));
		// Dates in an array print quoted with milliseconds, the same as single date values.
		fc.addFilter(new ArrayFilter("seen", ArrayFilter.FILTER_IN, new Date[] { DAY }));
		// A lower-than FixDateFilter also keeps null rows, as isNullIncluded below shows.
		fc.addFilter(new FixDateFilter("end_time", FixDateFilter.FILTER_LOWER_THAN, DAY));
		// AbstractFilter.OR changes only the joiner written before this filter and adds no
		// parentheses, so in SQL the ANDs on either side bind more tightly.
		fc.addFilter(new Filter("pvu", Filter.FILTER_GREATER_EQUAL_THAN, 100L, AbstractFilter.OR));
		fc.addFilter(new Filter("start_time", Filter.FILTER_LOWER_THAN, DAY));
		fc.addFilter(new Filter("deleted", Filter.FILTER_IS_NULL));
		fc.addSortedColumn(new SortedColumn("name"));
		fc.addSortedColumn(new SortedColumn("id", SortedColumn.ORDER_DESCENDING));

		// The whole condition sits in one pair of parentheses after the keyword; numbers are
		// written without quotes.
		assertEquals(" WHERE ( UCASE(RTRIM(CHAR(name)))  LIKE UCASE('%it''s\\_50\\%%') ESCAPE '\\' "
				+ " AND  RTRIM(CHAR(code))  NOT   LIKE 'Ab%' ESCAPE '\\' "
				+ " AND  (id IN(1,3) OR id IS NULL) "
				+ " AND  (kind IN('a''b','c')) "
				+ " AND  (seen IN('2013-11-06 10:20:30.400')) "
				+ " AND  (end_time <'2013-11-06 10:20:30.400' OR end_time IS NULL) "
				+ " OR  pvu >=100"
				+ " AND  start_time <'2013-11-06 10:20:30.400'"
				+ " AND  deleted IS NULL) ",
				FilterHelper.getFilteringStmt("WHERE", fc));
		// A SortedColumn without an order sorts ascending.
		assertEquals(" ORDER BY  name ASC, id DESC ", SortedColumnHelper.getSortOrderStmt("ORDER BY", fc));
	}

	@Test
	void noFiltersOrColumnsGiveASpace() throws Exception {
		// A null or empty container gives a single space, so callers can append the result without
		// checking it.
		assertEquals(" ", FilterHelper.getFilteringStmt("WHERE", (FiltersContainer) null));
		assertEquals(" ", FilterHelper.getFilteringStmt("WHERE", new FiltersContainer()));
		assertEquals(" ", SortedColumnHelper.getSortOrderStmt("ORDER BY", new FiltersContainer()));
	}

	@Test
	void aFixDateFilterIncludesNullAsTheEpoch() {
		Date epoch = new Date(0L);
		// Null counts as the epoch. It is included when the epoch would pass the comparison:
		// lower-than a later date, or greater-equal or equals against the epoch itself. It is
		// excluded for greater-than the epoch and for an unknown operator.
		assertTrue(new FixDateFilter("d", FixDateFilter.FILTER_LOWER_THAN, DAY).isNullIncluded());
		assertFalse(new FixDateFilter("d", FixDateFilter.FILTER_GREATER_EQUAL_THAN, DAY).isNullIncluded());
		assertTrue(new FixDateFilter("d", FixDateFilter.FILTER_GREATER_EQUAL_THAN, epoch).isNullIncluded());
		assertFalse(new FixDateFilter("d", FixDateFilter.FILTER_GREATER_THAN, epoch).isNullIncluded());
		assertTrue(new FixDateFilter("d", FixDateFilter.FILTER_EQUALS, epoch).isNullIncluded());
		assertFalse(new FixDateFilter("d", "LIKE", epoch).isNullIncluded());
	}

	@Test
	void aCopiedContainerKeepsItsOwnArrays() {
		FiltersContainer fc = new FiltersContainer();
		fc.addFilter(new Filter("id", Filter.FILTER_EQUALS, 5L));
		// The copy constructor gives the copy its own filter storage, so a filter added to the
		// copy does not appear in fc.
		FiltersContainer copy = new FiltersContainer(fc);
		copy.addFilter(new Filter("id", Filter.FILTER_EQUALS, 6L));
		assertTrue(fc.containsFilter("id", Filter.FILTER_EQUALS, 5L));
		assertFalse(fc.containsFilter("id", Filter.FILTER_EQUALS, 6L));
		assertTrue(copy.containsFilter("id", Filter.FILTER_EQUALS, 6L));
		copy.clearFilters();
		assertTrue(FiltersContainer.areFiltersEmpty(copy));
	}
}
