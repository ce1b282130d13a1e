/*
 * Lists the connection kinds and resolves a stored name to one, ignoring case.
 */
package com.lanvitec.pricechecker.data.types

enum class ConnectionType {
    IQOM_RETAIL_STUDIO, 
    SQL_SERVER, 
    CSA_FARMAKON, 
    LAVINET, 
    PYLON;

    companion object {
        fun fromString(type: String?): ConnectionType {
            // Null or unmatched input yields CSA_FARMAKON; for example "sql_server" gives
            // SQL_SERVER.
            return entries.find { it.name.equals(type, ignoreCase = true) } ?: CSA_FARMAKON
        }
    }
}
