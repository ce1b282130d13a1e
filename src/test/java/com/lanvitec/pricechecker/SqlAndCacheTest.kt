/*
 * Tests product lookup through SQL Server and the product cache. The SQL test registers a JDBC
 * driver stub and creates the product table under the URL built from the stored settings. It then
 * queries through ConnectionManager using runBlocking. The cache tests use the Room DAO from
 * AppDatabase directly: CacheManager chooses between a stored row and the fetch lambda, and
 * MainViewModel clears the cache on creation when caching is off.
 */
package com.lanvitec.pricechecker

import android.app.Application
import com.lanvitec.pricechecker.data.CachedProduct
import com.lanvitec.pricechecker.data.ProductInfo
import com.lanvitec.pricechecker.data.settings.AppSettings
import com.lanvitec.pricechecker.data.settings.SettingsManager
import com.lanvitec.pricechecker.data.types.ConnectionType
import com.lanvitec.pricechecker.database.AppDatabase
import com.lanvitec.pricechecker.managers.CacheManager
import com.lanvitec.pricechecker.managers.ConnectionManager
import com.lanvitec.pricechecker.stubs.SqlServerDriverStub
import com.lanvitec.pricechecker.stubs.parseProductTable
import com.lanvitec.pricechecker.ui.MainViewModel
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SqlAndCacheTest {
    /**
     * The TTL is fixed at 60 minutes; each test picks enabled and maxEntries.
     */
    private fun withCache(enabled: Boolean, maxEntries: Int = 100): (AppSettings) -> AppSettings = { s ->
        s.copy(timingsAndAdvanced = s.timingsAndAdvanced.copy(caching = s.timingsAndAdvanced.caching.copy(enabled = enabled, maxEntries = maxEntries, ttlMinutes = 60)))
    }

    @Test
    fun sqlServerFindsDiscountAnswersNotFoundAndRefusesIncompleteSettings() {
        TestHost.prepare { s ->
            s.copy(connection = s.connection.copy(type = ConnectionType.SQL_SERVER,
                sql = s.connection.sql.copy(databaseName = "Shop", username = "kiosk", password = "secret")))
        }
        // Reads back serverIp and port as the settings hold them, so the table is created at the
        // address the query uses.
        val sql = SettingsManager.settings.value.connection.sql
        SqlServerDriverStub.register()
        SqlServerDriverStub.createProductTable("jdbc:jtds:sqlserver://${sql.serverIp}:${sql.port}/Shop", "kiosk", "secret",
            parseProductTable("5209876543210;Ελαιόλαδο 1L;7.50;10.00").values)
        val scope = CoroutineScope(Dispatchers.IO)
        val manager = ConnectionManager(scope)

        val oil = runBlocking { manager.queryProduct("5209876543210") }.getOrThrow()
        assertEquals("Ελαιόλαδο 1L", oil.description)
        // compareTo is used instead of equals, because BigDecimal equals also compares scale.
        assertEquals(0, BigDecimal("7.50").compareTo(oil.price))
        assertEquals(0, BigDecimal("10.00").compareTo(oil.initialPrice))
        // For example, 7.50 from 10.00 gives (10.00 − 7.50) / 10.00 = 25 percent.
        assertEquals(25f, oil.discount)

        // An unknown barcode returns a success carrying the not-found description, not a failure.
        assertEquals("Product Not Found", runBlocking { manager.queryProduct("5200000009999") }.getOrThrow().description)

        // A blank FROM clause leaves the query settings incomplete, and the lookup is expected to
        // fail with IllegalStateException.
        SettingsManager.updateSettings { s -> s.copy(connection = s.connection.copy(sql = s.connection.sql.copy(query = s.connection.sql.query.copy(fromClause = " ")))) }
        assertTrue(runBlocking { manager.queryProduct("5209876543210") }.exceptionOrNull() is IllegalStateException)
        scope.cancel()
    }

    @Test
    fun cacheRefetchesStaleEntriesPrunesAndNeverStoresUnknownProducts() {
        val app = TestHost.prepare(withCache(enabled = true, maxEntries = 2))
        val dao = AppDatabase.getDatabase(app).productCacheDao()
        val cache = CacheManager(dao)
        var fetches = 0
        // Each fetch returns a price of 1.00 and increments fetches, which counts cache misses.
        fun fetch(barcode: String, name: String = "Item $barcode") = runBlocking {
            cache.getOrFetch(barcode) { fetches++; Result.success(ProductInfo(name, BigDecimal("1.00"))) }.getOrThrow()
        }

        // Stored 61 minutes ago, one minute past the 60-minute TTL, so the next lookup refetches
        // and overwrites it.
        runBlocking { dao.insertProduct(CachedProduct("111111", "Old name", BigDecimal.ONE, BigDecimal.ONE, System.currentTimeMillis() - 61 * 60_000L)) }
        assertEquals("Item 111111", fetch("111111").description)
        assertEquals(1, fetches)
        assertEquals("Item 111111", runBlocking { dao.getProductByBarcode("111111") }!!.productName)

        TestHost.run(10)
        fetch("222222")
        TestHost.run(10)
        fetch("333333")
        // With maxEntries at 2, three rows (the refreshed one and two new ones) are cut to two,
        // and 111111, the oldest, is pruned.
        assertEquals(2, runBlocking { dao.getCacheSize() })
        assertNull(runBlocking { dao.getProductByBarcode("111111") })

        // An answer described as not found is returned but not stored, so no row is evicted to
        // make room.
        fetch("444444", "Product Not Found")
        assertNull(runBlocking { dao.getProductByBarcode("444444") })
        assertNotNull(runBlocking { dao.getProductByBarcode("333333") })
    }

    @Test
    fun disabledCacheIsClearedWhenTheAppStarts() {
        val app: Application = TestHost.prepare(withCache(enabled = false))
        val dao = AppDatabase.getDatabase(app).productCacheDao()
        runBlocking { dao.insertProduct(CachedProduct("111111", "Kept?", BigDecimal.ONE, BigDecimal.ONE, System.currentTimeMillis())) }
        // Creating the view model with caching off empties the table.
        MainViewModel(app)
        TestHost.run(100)
        assertEquals(0, runBlocking { dao.getCacheSize() })
    }
}
