package com.ibm.license.mgmt.example;

import com.ibm.license.mgmt.util.constants.ControlConstants;
import com.ibm.license.mgmt.util.database.DB2Transaction;
import com.ibm.license.mgmt.util.database.DBUtility;
import com.ibm.license.mgmt.util.database.ITransactionManager;
import com.ibm.license.mgmt.util.database.TransactionManagerFactory;
import com.ibm.license.mgmt.util.filters.Filter;
import com.ibm.license.mgmt.util.filters.FiltersContainer;
import com.ibm.license.mgmt.util.filters.FilterHelper;
import com.ibm.license.mgmt.util.filters.SortedColumn;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.apache.derby.tools.ij;

/**
 * The library as a caller uses it. It first does the host's part, which an application server
 * and a DB2 server do in production: an in-memory Derby database with the library's schema,
 * bound through JNDI under the name the library looks up.
 */
public class LibraryExample {

	/** The JNDI name under which the library looks up its data source. */
	public static final String JNDI_NAME = ControlConstants.DEFAULT_JNDI_NAME;

	/**
	 * Binds an in-memory Derby database under the JNDI name and applies the library's schema. It
	 * does so once; later calls return the same data source.
	 *
	 * @return the bound data source
	 */
	public static synchronized EmbeddedDataSource host() throws Exception {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory");
		InitialContext context = new InitialContext();
		try {
			context.createSubcontext("jdbc");
		} catch (NameAlreadyBoundException alreadyHosted) {
			return (EmbeddedDataSource) context.lookup(JNDI_NAME);
		}
		EmbeddedDataSource dataSource = new EmbeddedDataSource();
		dataSource.setDatabaseName("memory:ilmt");
		dataSource.setCreateDatabase("create");
		try (Connection connection = dataSource.getConnection();
				InputStream schema = DBUtility.class.getResourceAsStream("schema.sql")) {
			if (ij.runScript(connection, schema, "UTF-8", OutputStream.nullOutputStream(), "UTF-8") != 0) {
				throw new IllegalStateException("The schema could not be applied");
			}
		}
		context.bind(JNDI_NAME, dataSource);
		return dataSource;
	}

	public static void main(String[] args) throws Exception {
		host();

		ITransactionManager transactionManager = TransactionManagerFactory.getTransactionManager();
		transactionManager.begin();
		try {
			Connection connection = ((DB2Transaction) transactionManager.getTransaction()).getConnection();
			String insert = "INSERT INTO adm.entitlement (product_id, inv_status, customer_id) VALUES (?, ?, ?)";
			DBUtility.executeUpdate(insert, connection, 101L, (short) 1, 7L);
			DBUtility.executeUpdate(insert, connection, 102L, (short) 0, 7L);
			DBUtility.executeUpdate(insert, connection, 103L, (short) 1, 8L);

			FiltersContainer filters = new FiltersContainer();
			filters.addFilter(new Filter("customer_id", Filter.FILTER_EQUALS, 7L));
			filters.addSortedColumn(new SortedColumn("product_id", SortedColumn.ORDER_DESCENDING));
			try (PreparedStatement statement = FilterHelper.createPreparedStatement(connection,
					"SELECT product_id, inv_status, customer_id FROM adm.entitlement", "WHERE", filters);
					ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					System.out.println("product " + DBUtility.getLong(rows, 1) + ", inventory "
							+ (DBUtility.getBoolean(rows, 2) ? "on" : "off") + ", customer " + DBUtility.getLong(rows, 3));
				}
			}
			transactionManager.commit();
		} finally {
			transactionManager.end();
		}
	}
}
