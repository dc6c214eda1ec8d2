/*
 * Runs the transaction manager against an embedded Derby database that LibraryExample.host() binds
 * under a JNDI name. The tests check commit, rollback, suspend and resume, isolation, and
 * beginning on a second registered pool. After each test any open transaction is rolled back and
 * ended and both tables are emptied, so no rows or current transaction carry over. Committed rows
 * are counted on a separate connection taken straight from the data source, outside the manager.
 */
package com.ibm.license.mgmt.util.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.license.mgmt.example.LibraryExample;
import com.ibm.license.mgmt.util.exceptions.TransactionException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.naming.InitialContext;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TransactionsTest {

	/**
	 * Set once for all tests; cleanUp and committed() use it to reach the database without going
	 * through the manager.
	 */
	private static EmbeddedDataSource dataSource;

	private final ITransactionManager manager = TransactionManagerFactory.getTransactionManager();

	@BeforeAll
	static void host() throws Exception {
		dataSource = LibraryExample.host();
	}

	@AfterEach
	void cleanUp() throws Exception {
		// Rollback before end discards whatever a failing test left open. The rows are then
		// deleted directly, because rows that were committed survive the rollback.
		manager.rollback();
		manager.end();
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
			statement.executeUpdate("DELETE FROM adm.swproduct");
			statement.executeUpdate("DELETE FROM adm.usage_comp");
		}
	}

	private static Connection connection(ITransactionManager manager) {
		// The cast exposes the JDBC connection of the current transaction, so statements run on it
		// belong to that transaction.
		return ((DB2Transaction) manager.getTransaction()).getConnection();
	}

	/** Counts the committed rows, as another connection sees them. */
	private static int committed(String table) throws Exception {
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement();
				ResultSet rows = statement.executeQuery("SELECT COUNT(*) FROM " + table)) {
			// COUNT(*) always returns one row, so the result of next() is not checked.
			rows.next();
			return rows.getInt(1);
		}
	}

	@Test
	void commitsAndRollsBackOverTheJndiDataSource() throws Exception {
		// After commit the same transaction stays current: the second insert runs on it and is
		// rolled back, and only end() clears it, leaving one committed row.
		manager.begin();
		DBUtility.executeUpdate("INSERT INTO adm.swproduct (id) VALUES (1)", connection(manager));
		manager.commit();
		DBUtility.executeUpdate("INSERT INTO adm.swproduct (id) VALUES (2)", connection(manager));
		manager.rollback();
		manager.end();
		assertNull(manager.getTransaction());
		assertEquals(1, committed("adm.swproduct"));
	}

	@Test
	void refusesANestedBeginAndACommitWithoutTransaction() throws Exception {
		// commit with no transaction throws IllegalStateException, while a second begin throws a
		// TransactionException whose message is the id CODDB3008E.
		assertThrows(IllegalStateException.class, manager::commit);
		manager.begin();
		assertEquals("CODDB3008E", assertThrows(TransactionException.class, manager::begin).getMessage());
	}

	@Test
	void suspendsAndResumes() throws Exception {
		manager.begin();
		ITransaction first = manager.getTransaction();
		DBUtility.executeUpdate("INSERT INTO adm.swproduct (id) VALUES (3)", connection(manager));
		// suspend returns the open transaction and leaves none current, so the next begin starts
		// an independent one.
		assertSame(first, manager.suspend());
		assertNull(manager.getTransaction());

		manager.begin();
		DBUtility.executeUpdate("INSERT INTO adm.usage_comp (division_id, agent_id) VALUES (1, 2)", connection(manager));
		manager.commit();
		// resume is refused while the second transaction is still current, even after its commit;
		// only after end() can the first be resumed.
		assertThrows(IllegalStateException.class, () -> manager.resume(first));
		manager.end();

		manager.resume(first);
		assertSame(first, manager.getTransaction());
		manager.commit();
		// Both rows count: the second transaction's insert by its own commit, and the suspended
		// one's by the commit after resume.
		assertEquals(1, committed("adm.swproduct"));
		assertEquals(1, committed("adm.usage_comp"));
	}

	@Test
	void setsTheIsolation() throws Exception {
		// Isolation exists only on an open transaction. The ITransaction constants map to the JDBC
		// Connection levels, and the manager and the transaction report the same value.
		assertThrows(IllegalStateException.class, manager::getIsolation);
		manager.begin();
		manager.setIsolation(ITransaction.ISOLATION_SERIALIZABLE);
		assertEquals(Connection.TRANSACTION_SERIALIZABLE, manager.getIsolation());
		manager.setIsolation(ITransaction.ISOLATION_READ_UNCOMMITTED);
		assertEquals(Connection.TRANSACTION_READ_UNCOMMITTED, manager.getTransaction().getIsolation());
	}

	@Test
	void beginsOnASecondRegisteredPool() throws Exception {
		// A second in-memory database, created on first connection, is bound under its own JNDI
		// name and must be registered with DBResourceManager before begin can use it.
		EmbeddedDataSource second = new EmbeddedDataSource();
		second.setDatabaseName("memory:second");
		second.setCreateDatabase("create");
		new InitialContext().rebind("jdbc/second", second);
		DBResourceManager.getInstance().registerPooler("jdbc/second");

		manager.begin("jdbc/second");
		Connection connection = connection(manager);
		assertTrue(connection.getMetaData().getURL().endsWith("memory:second"));
		DBUtility.executeStatement(connection, "CREATE TABLE pooled (id INT)");
		manager.commit();
		// end takes the same name as begin to close that pool's transaction.
		manager.end("jdbc/second");

		// Beginning on the example's name afterwards gives a different connection to the first
		// database, so begin picks the database by name.
		manager.begin(LibraryExample.JNDI_NAME);
		assertNotSame(connection, connection(manager));
		assertTrue(connection(manager).getMetaData().getURL().endsWith("memory:ilmt"));
	}

	@Test
	void anUnboundNameFailsWithTheProductsError() {
		// A name that is registered but not bound fails with CODDB3008E, while a name never
		// registered fails with the name itself as the message; either way no transaction is left
		// current.
		DBResourceManager.getInstance().registerPooler("jdbc/unbound");
		assertEquals("CODDB3008E", assertThrows(TransactionException.class, () -> manager.begin("jdbc/unbound")).getMessage());
		assertEquals("jdbc/unregistered",
				assertThrows(TransactionException.class, () -> manager.begin("jdbc/unregistered")).getMessage());
		assertNull(manager.getTransaction());
	}
}
