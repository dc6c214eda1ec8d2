package com.ibm.license.mgmt.util.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.license.mgmt.example.LibraryExample;
import com.ibm.license.mgmt.util.aggregation.CommonAggregationUtility;
import com.ibm.license.mgmt.util.filters.ArrayFilter;
import com.ibm.license.mgmt.util.filters.Filter;
import com.ibm.license.mgmt.util.filters.FilterHelper;
import com.ibm.license.mgmt.util.filters.FiltersContainer;
import com.ibm.license.mgmt.util.filters.FixDateFilter;
import com.ibm.license.mgmt.util.filters.SortedColumn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DatabaseJobsTest {

	private static final String[] AGGREGATION_TABLES = { "ADM.AGGR_METRIC", "ADM.AGGR_METRIC_PVU",
			"ADM.AGGR_NODE_DETAILS_PVU_FULL", "ADM.AGGR_NODE_DETAILS_PVU_SUB", "ADM.AGGR_NODE_DETAILS_RVU_FULL",
			"ADM.AGGR_NODE_DETAILS_RVU_SUB", "ADM.AGGR_HWM_TIME" };

	private final ITransactionManager manager = TransactionManagerFactory.getTransactionManager();

	private Connection connection;

	@BeforeAll
	static void host() throws Exception {
		LibraryExample.host();
	}

	@BeforeEach
	void begin() throws Exception {
		manager.begin();
		connection = ((DB2Transaction) manager.getTransaction()).getConnection();
	}

	@AfterEach
	void end() {
		manager.rollback();
		manager.end();
	}

	private List<String> rows(PreparedStatement statement) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (ResultSet rs = statement.executeQuery()) {
			while (rs.next()) {
				rows.add(rs.getString(1));
			}
		} finally {
			statement.close();
		}
		return rows;
	}

	private List<String> rows(String sql) throws Exception {
		return rows(connection.prepareStatement(sql));
	}

	@Test
	void roundTripsStatementsAndTypedValues() throws Exception {
		DBUtility.createTable("CREATE TABLE adm.typed (id BIGINT, flag SMALLINT, stamp TIMESTAMP, txt CLOB, bin BLOB)");
		DBUtility.executeUpdate("INSERT INTO adm.typed (id) VALUES (1)", connection);
		Timestamp at = new Timestamp(DBUtility.parseDate("2013-11-06 01:30:00.000").getTime());
		assertEquals(1, DBUtility.executeUpdate("INSERT INTO adm.typed (id, flag, stamp) VALUES (?, ?, ?)", connection,
				2L, Boolean.TRUE, at));
		try (PreparedStatement insert = connection.prepareStatement(
				"INSERT INTO adm.typed (id, flag, stamp, txt, bin) VALUES (?, ?, ?, ?, ?)")) {
			for (long id = 3; id <= 4; id++) {
				DBUtility.setLong(insert, 1, id);
				DBUtility.setBoolean(insert, 2, id == 3);
				DBUtility.setGmtTimestamp(insert, 3, at);
				DBUtility.setClobFromString(insert, 4, "text " + id);
				DBUtility.setBlob(insert, 5, new byte[] { (byte) id, 0, -1 });
				DBUtility.addBatchUpdate(insert);
			}
			DBUtility.sendBatchUpdate(insert);
		}
		DBUtility.executeStatement(connection, "UPDATE adm.typed SET flag = 0 WHERE id = 1");

		assertEquals(List.of("2013-11-06 01:30:00.0", "2013-11-06 01:30:00.0", "2013-11-06 01:30:00.0"),
				rows("SELECT CAST(stamp AS VARCHAR(30)) FROM adm.typed WHERE stamp IS NOT NULL ORDER BY id"));
		try (Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery("SELECT id, flag, stamp, txt, bin FROM adm.typed ORDER BY id")) {
			rs.next();
			assertFalse(DBUtility.getBoolean(rs, 2));
			assertEquals(null, DBUtility.getOptGmtTimestamp(rs, 3));
			rs.next();
			assertTrue(DBUtility.getBoolean(rs, 2));
			assertEquals(at, DBUtility.getGmtTimestamp(rs, 3));
			rs.next();
			assertEquals(3L, DBUtility.getLong(rs, 1));
			assertTrue(DBUtility.getOptBoolean(rs, 2));
			assertEquals("text 3", DBUtility.getClobAsString(rs, 4));
			assertArrayEquals(new byte[] { 3, 0, -1 }, DBUtility.getBlob(rs, 5));
			rs.next();
			assertFalse(DBUtility.getBoolean(rs, 2));
			assertEquals("text 4", DBUtility.getOptClobAsString(rs, 4));
		}
	}

	@Test
	void locksTablesAndChecksRecords() throws Exception {
		DBUtility.executeUpdate("INSERT INTO adm.swproduct (id) VALUES (?)", connection, 42L);
		assertTrue(DBUtility.checkIfRecordsExists("adm.swproduct", 42L));
		assertFalse(DBUtility.checkIfRecordsExists("adm.swproduct", 43L));

		String locks = "SELECT CAST(mode AS VARCHAR(5)) FROM SYSCS_DIAG.LOCK_TABLE WHERE type = 'TABLE' AND tablename = ";
		DBUtility.lockTableShared(connection, "adm.usage_comp");
		DBUtility.lockTable(connection, "adm.entitlement");
		assertEquals(List.of("S"), rows(locks + "'USAGE_COMP'"));
		assertEquals(List.of("X"), rows(locks + "'ENTITLEMENT'"));

		String granularity = "SELECT CAST(lockgranularity AS VARCHAR(1)) FROM SYS.SYSTABLES WHERE tablename = 'SWPROD_HIER'";
		DBUtility.alterLockSizeTable("adm.swprod_hier", true);
		assertEquals(List.of("T"), rows(granularity));
		DBUtility.alterLockSizeTable("adm.swprod_hier", false);
		assertEquals(List.of("R"), rows(granularity));
	}

	@Test
	void removesProductsFromTheAggregationTables() throws Exception {
		for (String table : AGGREGATION_TABLES) {
			for (long id = 1; id <= 4; id++) {
				DBUtility.executeUpdate("INSERT INTO " + table + " (id, product_id) VALUES (?, ?)", connection, id, 10L + id % 3);
			}
		}
		CommonAggregationUtility.removeProductsFromAggregationOutput(connection, Set.of(11L, 12L));
		for (String table : AGGREGATION_TABLES) {
			assertEquals(List.of("10"), rows("SELECT DISTINCT product_id FROM " + table), table);
			DBUtility.executeStatement(connection, "DELETE FROM " + table);
		}
		manager.commit();
	}

	@Test
	void filtersAndSortsAPreparedStatement() throws Exception {
		DBUtility.executeStatement(connection, "CREATE TABLE adm.named (id BIGINT, name VARCHAR(20), seen TIMESTAMP)");
		String insert = "INSERT INTO adm.named (id, name, seen) VALUES (?, ?, ?)";
		DBUtility.executeUpdate(insert, connection, 1L, "Alpha_1", DBUtility.parseDate("2013-11-01 00:00:00.000"));
		DBUtility.executeUpdate(insert, connection, 2L, "alpha 2", DBUtility.parseDate("2013-11-05 00:00:00.000"));
		DBUtility.executeUpdate(insert, connection, 3L, "Beta", DBUtility.parseDate("2013-11-03 00:00:00.000"));
		DBUtility.executeUpdate("INSERT INTO adm.named (id, name) VALUES (?, ?)", connection, 4L, "ALPHA_4");

		FiltersContainer filters = new FiltersContainer();
		filters.addFilter(new Filter("name", Filter.FILTER_STRING_STARTS_WITH, "alpha"));
		filters.addFilter(new ArrayFilter("id", ArrayFilter.FILTER_IN, new Long[] { 1L, 2L, 4L }));
		filters.addFilter(new FixDateFilter("seen", FixDateFilter.FILTER_LOWER_THAN, DBUtility.parseDate("2013-11-04 00:00:00.000")));
		filters.addSortedColumn(new SortedColumn("id", SortedColumn.ORDER_DESCENDING));
		assertEquals(List.of("4", "1"), rows(FilterHelper.createPreparedStatement(connection, "SELECT id FROM adm.named", "WHERE", filters)));

		filters.setFilters(new Filter[] { new Filter("name", Filter.FILTER_STRING_CONTAINS, "_", true) });
		assertEquals(List.of("2"), rows(FilterHelper.createPreparedCountStatement(connection, "SELECT COUNT(*) FROM adm.named", "WHERE", filters)));
		assertEquals(List.of("4", "3", "2", "1"), rows(FilterHelper.createPreparedStatement(connection,
				"SELECT id FROM adm.named", "WHERE", new FiltersContainer() {
					{
						addSortedColumn(new SortedColumn("id", SortedColumn.ORDER_DESCENDING));
					}
				})));
	}
}
