package com.lanvitec.pricechecker.data.settings

import kotlinx.serialization.Serializable

/**
 * Query builder configuration for SQL lookups: the table and column names
 * used to look up a product by barcode.
 */
@Serializable
data class SqlQueryBuilder(
    val productNameColumn: String = "HENAME",
    val retailPriceColumn: String = "HERETAILPRICE",
    val initialPriceColumn: String = "HEWHOLESALESPRICE",
    val fromClause: String = "HEITEMS",
    val barcodeColumn: String = "HECODE",
)
