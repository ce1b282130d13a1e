/*
 * Bundles SQL server connection parameters with a query builder into one serializable value.
 */
package com.lanvitec.pricechecker.data.settings

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills in any field missing from stored data.
 */
@Serializable
data class SqlSettings(
    val serverIp: String = "192.168.1.100",
    val port: Int = 1433,
    val databaseName: String = "DatabaseName",
    val username: String = "user",
    val password: String = "",
    val query: SqlQueryBuilder = SqlQueryBuilder()
)
