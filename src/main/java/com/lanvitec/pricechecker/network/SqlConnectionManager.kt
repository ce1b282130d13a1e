/*
 * Looks up one product by barcode in a SQL Server database over JDBC, using the column names and
 * FROM clause taken from the current settings at call time. getProductInfo builds a SELECT that
 * aliases the configured columns to fixed labels, binds the barcode as its only parameter, reads
 * the first row and works out a discount percentage. hasColumn checks that row's metadata for the
 * optional initial_price label. Each call runs on the IO dispatcher and opens and closes its own
 * connection, and errors raised inside the query block come back as a logged Result.failure.
 */
package com.lanvitec.pricechecker.network

import com.lanvitec.pricechecker.data.ProductInfo
import com.lanvitec.pricechecker.data.settings.SettingsManager
import com.lanvitec.pricechecker.database.LogManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.math.BigDecimal
import java.math.RoundingMode
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException

object SqlConnectionManager {

    /**
     * Settings are read once per call, so a change made while a query runs takes effect on the
     * next lookup.
     */
    suspend fun getProductInfo(barcode: String): Result<ProductInfo> = withContext(Dispatchers.IO) {
        val currentSettings = SettingsManager.settings.value
        val sqlSettings = currentSettings.connection.sql

        // The initial price column is optional; only select it when configured
        val selects = mutableListOf("${sqlSettings.query.productNameColumn} AS product_name", "${sqlSettings.query.retailPriceColumn} AS retail_price")
        if (sqlSettings.query.initialPriceColumn.isNotBlank()) {
            selects.add("${sqlSettings.query.initialPriceColumn} AS initial_price")
        }

        // The initial price column is left out of this check because it is optional; the other
        // four are needed for a valid query.
        if (sqlSettings.query.productNameColumn.isBlank() || sqlSettings.query.retailPriceColumn.isBlank() || sqlSettings.query.fromClause.isBlank() || sqlSettings.query.barcodeColumn.isBlank()) {
            val errorMsg = "SQL query settings are incomplete. Please configure them in the web interface."
            LogManager.error("SqlConnectionManager", errorMsg)
            return@withContext Result.failure(IllegalStateException(errorMsg))
        }

        val query = """
            SELECT 
                ${selects.joinToString(",\n                ")}
            FROM 
                ${sqlSettings.query.fromClause}
            WHERE 
                ${sqlSettings.query.barcodeColumn} = ?
        """.trimIndent()

        LogManager.debug("SqlConnectionManager", "Executing SQL: $query")

        // The server IP, port and database name from settings form a jTDS SQL Server URL.
        val connectionUrl = "jdbc:jtds:sqlserver://${sqlSettings.serverIp}:${sqlSettings.port}/${sqlSettings.databaseName}"

        var connection: Connection? = null
        var statement: PreparedStatement? = null
        var rs: ResultSet? = null

        return@withContext try {
            // DriverManager's login timeout is process-wide, so this sets it for every JDBC driver
            // in the app.
            DriverManager.setLoginTimeout(SettingsManager.sqlTimeoutSeconds)
            connection = DriverManager.getConnection(connectionUrl, sqlSettings.username, sqlSettings.password)
            LogManager.info("SqlConnectionManager", "Database connection successful.")
            statement = connection.prepareStatement(query)
            statement.setString(1, barcode)
            rs = statement.executeQuery()

            // Only the first matching row is used; further rows with the same barcode are ignored.
            if (rs.next()) {
                val productName = rs.getString("product_name")
                val retailPrice = rs.getBigDecimal("retail_price")
                // Falls back to the retail price when the column is not configured, not in the
                // result, or SQL NULL, which makes the discount below 0.
                val initialPrice = if (sqlSettings.query.initialPriceColumn.isNotBlank() && hasColumn(rs, "initial_price")) {
                    rs.getBigDecimal("initial_price") ?: retailPrice
                } else {
                    retailPrice
                }

                // Example: initial 20.00 and retail 15.00 give 5.00 / 20.00 = 0.2500, times 100 =
                // 25.0; with initial 3 and retail 2 the division rounds to 0.3333, giving 33.33.
                val discountPercentage = if (initialPrice > BigDecimal.ZERO && initialPrice > retailPrice) {
                    initialPrice.subtract(retailPrice)
                        .divide(initialPrice, 4, RoundingMode.HALF_UP)
                        .multiply(BigDecimal(100))
                        .toFloat()
                } else {
                    0f
                }
                LogManager.info("SqlConnectionManager", "Found product: $productName")
                Result.success(ProductInfo(productName, retailPrice, discountPercentage, initialPrice))
            } else {
                LogManager.debug("SqlConnectionManager", "Barcode not found in database: $barcode")
                // A missing barcode counts as success with a placeholder name, so callers tell it
                // apart by the content, not by failure.
                Result.success(ProductInfo("Product Not Found"))
            }
        } catch (e: Exception) {
            LogManager.error("SqlConnectionManager", "SQL Error: ${e.message}")
            Result.failure(e)
        } finally {
            // Closes run in reverse order of opening, and their errors are swallowed so they
            // cannot replace the result already chosen.
            try { rs?.close() } catch (e: SQLException) { /* ignored */ }
            try { statement?.close() } catch (e: SQLException) { /* ignored */ }
            try { connection?.close() } catch (e: SQLException) { /* ignored */ }
        }
    }

    /**
     * Matches labels case-insensitively over JDBC's 1-based column indexes.
     */
    private fun hasColumn(rs: ResultSet, columnName: String): Boolean {
        val metaData = rs.metaData
        for (i in 1..metaData.columnCount) {
            if (metaData.getColumnLabel(i).equals(columnName, ignoreCase = true)) {
                return true
            }
        }
        return false
    }
}
