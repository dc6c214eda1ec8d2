/*
 * Deletes every row of the given product ids from seven aggregation output tables, in batches with
 * a commit after each batch. removeProductsFromAggregationOutput loops over the ids and calls
 * deleteProductFromAggregationTable once per table. That method fills the table name into a shared
 * SQL template and repeats a bounded DELETE until it removes nothing. The caller's connection is
 * committed repeatedly, so under JDBC it must not be in auto-commit mode, and any earlier
 * uncommitted work on it is committed as well.
 */
package com.ibm.license.mgmt.util.aggregation;

import com.ibm.license.mgmt.util.copyright.Copyright;
import com.ibm.license.mgmt.util.database.DBUtility;
import com.ibm.license.mgmt.util.database.SqlUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Set;

public class CommonAggregationUtility {
    static final String COPYRIGHT = Copyright.COPYRIGHT;
    
    private static final String CLASS_NAME = CommonAggregationUtility.class.getName();

    private static final int MAX_COMMIT_COUNT = 10000;
    private static final String TABLE_NAME = "%tableName%";

    /**
     * The inner SELECT picks at most MAX_COMMIT_COUNT ids of the product and the outer DELETE
     * removes those rows, so one execution never deletes more than that many rows; each target
     * table needs an id column.
     */
    private static final String SQL_DELETE_FROM_AGGREGATION_OUTPUT_TABLE =
            " DELETE FROM " + TABLE_NAME 
            + " WHERE id IN ( SELECT id FROM " + TABLE_NAME 
            + " WHERE " 
            + "  product_id = ? "
            + " FETCH FIRST " + String.valueOf(MAX_COMMIT_COUNT) + " ROWS ONLY " 
            + ")";     
    
    public static void deleteProductFromAggregationTable(Connection connection,
            String tableName,
            Long productId) throws SlmException {
        PreparedStatement pstmt = null;
        try {
            // The table name is spliced into both placeholder spots of the SQL text rather than
            // bound, since JDBC parameters cannot stand for table names.
            pstmt = connection.prepareStatement(
                 SQL_DELETE_FROM_AGGREGATION_OUTPUT_TABLE.replaceAll(TABLE_NAME, tableName));

            DBUtility.setLong(pstmt, 1, productId);

            // delete in batches, committing each one, until no rows are left
            int deleted = 0;
            do {
                // Example: 25000 matching rows give deletes of 10000, 10000, 5000 and 0, so four
                // executions and four commits; the loop stops at the first execution that deletes
                // nothing.
                deleted = pstmt.executeUpdate();
                connection.commit();
            } while (deleted != 0);
        } catch (SQLException e) {
            LT.error(CLASS_NAME, "deleteProductFromAggregationTable", e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(pstmt);
        }
    }
    
    public static void removeProductsFromAggregationOutput(
            Connection connection, 
            Set<Long> productIds) throws SlmException {
        LT.enter(CLASS_NAME, "removeProductsFromAggregationOutput");
        for(Long productId : productIds) {
            // Each batch is committed on its own, so a failure partway leaves earlier products and
            // tables already cleared; an empty set only logs entry and exit.
            deleteProductFromAggregationTable(connection, 
                    "ADM.AGGR_METRIC",
                    productId );
            deleteProductFromAggregationTable(connection, 
                    "ADM.AGGR_METRIC_PVU",
                    productId );
            deleteProductFromAggregationTable(connection, 
                    "ADM.AGGR_NODE_DETAILS_PVU_FULL",
                    productId );
            deleteProductFromAggregationTable(connection, 
                    "ADM.AGGR_NODE_DETAILS_PVU_SUB",
                    productId );
            deleteProductFromAggregationTable(connection, 
                    "ADM.AGGR_NODE_DETAILS_RVU_FULL",
                    productId );
            deleteProductFromAggregationTable(connection, 
                    "ADM.AGGR_NODE_DETAILS_RVU_SUB",
                    productId );
            deleteProductFromAggregationTable(connection, 
                    "ADM.AGGR_HWM_TIME",
                    productId );
        }
        LT.exit(CLASS_NAME, "removeProductsFromAggregationOutput");
    }
}
