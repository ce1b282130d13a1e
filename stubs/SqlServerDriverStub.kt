/*
 * Stand-in for the shop's SQL Server, which cannot run here: a JDBC driver for the
 * jdbc:jtds:sqlserver://host:port/database URLs that the app opens. Each host, port and database
 * maps to an in-memory H2 database (in SQL Server compatibility mode), so the app's own query,
 * built from its settings, runs there. The host side registers the driver and fills the table.
 */
package com.lanvitec.pricechecker.stubs

import java.sql.Connection
import java.sql.Driver
import java.sql.DriverManager
import java.sql.DriverPropertyInfo
import java.util.Properties
import java.util.logging.Logger

object SqlServerDriverStub : Driver {
    private const val PREFIX = "jdbc:jtds:sqlserver://"

    private fun h2Url(url: String): String {
        val name = url.removePrefix(PREFIX).replace(Regex("[^A-Za-z0-9]"), "_")
        return "jdbc:h2:mem:$name;MODE=MSSQLServer;DB_CLOSE_DELAY=-1"
    }

    override fun acceptsURL(url: String?) = url?.startsWith(PREFIX) == true

    /**
     * Unlike the jTDS driver, which opens a network connection to SQL Server, this opens an
     * in-memory H2 database kept for the JVM's lifetime; host and port only form its name.
     */
    override fun connect(url: String, info: Properties): Connection? =
        if (acceptsURL(url)) org.h2.Driver().connect(h2Url(url), info) else null

    override fun getPropertyInfo(url: String?, info: Properties?): Array<DriverPropertyInfo> = emptyArray()
    override fun getMajorVersion() = 1
    override fun getMinorVersion() = 0
    override fun jdbcCompliant() = false
    override fun getParentLogger(): Logger = Logger.getLogger("SqlServerDriverStub")

    fun register() = DriverManager.registerDriver(this)

    /**
     * Creates the database behind [url] for [user]/[password] with one item table, named and
     * columned as the app's settings expect, and fills it from [items].
     */
    fun createProductTable(url: String, user: String, password: String, items: Collection<StubItem>,
                           table: String = "HEITEMS", code: String = "HECODE", name: String = "HENAME",
                           retail: String = "HERETAILPRICE", initial: String = "HEWHOLESALESPRICE") {
        val info = Properties().apply { put("user", user); put("password", password) }
        org.h2.Driver().connect(h2Url(url), info).use { c ->
            c.createStatement().execute("DROP TABLE IF EXISTS $table")
            c.createStatement().execute("CREATE TABLE $table ($code VARCHAR(32) PRIMARY KEY, $name VARCHAR(200), $retail DECIMAL(12,2), $initial DECIMAL(12,2))")
            c.prepareStatement("INSERT INTO $table VALUES (?, ?, ?, ?)").use { insert ->
                for (item in items) {
                    insert.setString(1, item.barcode)
                    insert.setString(2, item.name)
                    insert.setBigDecimal(3, item.price)
                    insert.setBigDecimal(4, item.initialPrice)
                    insert.executeUpdate()
                }
            }
        }
    }
}
