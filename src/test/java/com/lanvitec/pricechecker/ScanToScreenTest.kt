/*
 * Runs scans end to end. A local HTTP server answers lookups from a semicolon-separated product
 * table, and MainActivity runs on simulated kiosk hardware while the test reads the composed
 * screen and the server's request list. start points the settings at the server's port, selects
 * that connection type and shortens the product display to 3 seconds, then applies the test's own
 * edit. The server is started before each test, and it is stopped together with the activity after
 * each test.
 */
package com.lanvitec.pricechecker

import android.app.Application
import com.lanvitec.pricechecker.data.ProductInfo
import com.lanvitec.pricechecker.data.settings.AppSettings
import com.lanvitec.pricechecker.data.types.ConnectionType
import com.lanvitec.pricechecker.ui.MainViewModel
import androidx.lifecycle.ViewModelProvider
import com.lanvitec.pricechecker.stubs.IqomRetailStudioServer
import com.lanvitec.pricechecker.stubs.parseProductTable
import fi.iki.elonen.NanoHTTPD
import java.math.BigDecimal
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/**
 * Scans typed at MainActivity on simulated kiosk hardware, looked up in the iQom Retail Studio
 * stand-in, read back from the composed screen.
 */
@RunWith(RobolectricTestRunner::class)
class ScanToScreenTest {
    /**
     * Port 0 gives the server a free port, which is read back through listeningPort. A row holds a
     * price with an optional former price, or holds loyalty points, or holds gift card number,
     * balance, status and expiry.
     */
    private val iqom = IqomRetailStudioServer(0, parseProductTable(
        """
        5201234567890;Φέτα ΠΟΠ 400g;4.20
        5209876543210;Ελαιόλαδο 1L;7.50;10.00
        2000000000017;LOYALTY;120
        2900000000012;GIFT;7788;25.00$;Active;31-12-2026
        """
    ))
    private lateinit var app: Application
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    private fun start(edit: (AppSettings) -> AppSettings = { it }) {
        app = TestHost.prepare { s ->
            val local = TestHost.localSettings(s, iqom.listeningPort)
            edit(local.copy(
                connection = local.connection.copy(type = ConnectionType.IQOM_RETAIL_STUDIO),
                timingsAndAdvanced = local.timingsAndAdvanced.copy(timings = local.timingsAndAdvanced.timings.copy(productDisplayDurationSeconds = 3))
            ))
        }
        TestHost.kioskHardware(app)
        controller = TestHost.launch()
    }

    @Before
    fun startBackEnd() = iqom.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)

    @After
    fun stop() {
        controller.pause().stop().destroy()
        iqom.stop()
    }

    /**
     * Formatting through ProductInfo makes the expected text follow the app's own price format.
     */
    private fun price(value: String) = ProductInfo(price = BigDecimal(value)).formattedPrice

    @Test
    fun keystrokesBecomeOneBarcodeAndAPauseSplitsTwo() {
        start()
        TestHost.scan(activity, "5201234567890")
        TestHost.awaitText(activity, "Φέτα ΠΟΠ 400g")
        assertEquals(listOf("5201234567890"), iqom.requests)

        // Two keystroke bursts with 150 ms of looper time between them; the pause makes them two
        // barcodes.
        TestHost.scan(activity, "111111")
        TestHost.run(150)
        TestHost.scan(activity, "222222")
        TestHost.run(150)
        // The log lists the newest entry first, so the three captures read in reverse scan order.
        val captured = TestHost.awaitLogs { logs -> logs.count { it.message.startsWith("Barcode captured: ") } >= 3 }
            .map { it.message }.filter { it.startsWith("Barcode captured: ") }
        assertEquals(listOf("Barcode captured: 222222", "Barcode captured: 111111", "Barcode captured: 5201234567890"), captured.take(3))
    }

    @Test
    fun eachKindOfAnswerShowsItsScreenAndClearsAfterDisplayTime() {
        start()
        assertTrue(TestHost.screenTexts(activity).containsAll(listOf("Καλωσορίσατε!", "Περάστε το Προϊόν")))

        TestHost.scan(activity, "5201234567890")
        val product = TestHost.awaitText(activity, "Φέτα ΠΟΠ 400g")
        assertTrue(product.toString(), price("4.20") in product)
        assertTrue("Scan successful. Response Received" in product)

        // The display time is 3 seconds, so 3.1 s later the welcome screen is back.
        TestHost.run(3100)
        TestHost.awaitText(activity, "Καλωσορίσατε!", 0)

        TestHost.scan(activity, "5209876543210")
        val discount = TestHost.awaitText(activity, "Ελαιόλαδο 1L - ΠΡΟΣΦΟΡΑ!")
        // For example, 7.50 with a former price of 10.00 shows both prices, with the double space
        // the screen uses.
        assertTrue(discount.toString(), "Από ${price("10.00")} -  ΜΟΝΟ: ${price("7.50")}" in discount)

        TestHost.scan(activity, "2000000000017")
        assertTrue("Πόντοι: 120" in TestHost.awaitText(activity, "Κάρτα Πελάτη"))

        TestHost.scan(activity, "2900000000012")
        // The table's balance 25.00$ is expected as 25.00€, and the expiry 31-12-2026 as 31-12-26.
        assertTrue("Υπόλοιπο: 25.00€\nΗμ. Λήξης: 31-12-26" in TestHost.awaitText(activity, "Δωροκάρτα 7788 - Active"))

        TestHost.scan(activity, "5200000009999")
        assertTrue("Παρακαλώ ζητήστε βοήθεια από υπάλληλο." in TestHost.awaitText(activity, "Το Προϊόν δε Βρέθηκε!"))
    }

    @Test
    fun lookupThatHangsFailsAfterTcpTimeout() {
        // This socket accepts connections into its backlog but never reads or answers, so a lookup
        // against it hangs until a timeout.
        val silent = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        // TCP timeout is 500 ms and HTTP timeout is 60 s, so a failure at about 700 ms shows that
        // the TCP timeout ends the lookup.
        start { s ->
            TestHost.localSettings(s, silent.localPort).copy(timingsAndAdvanced = s.timingsAndAdvanced.copy(
                timings = s.timingsAndAdvanced.timings.copy(tcpTimeoutMs = 500, httpTimeoutMs = 60000)))
        }
        TestHost.scan(activity, "5201234567890")
        TestHost.run(300)
        // Still loading at 300 ms, before the 500 ms timeout.
        assertTrue(ViewModelProvider(activity)[MainViewModel::class.java].uiState.value.isLoading)
        TestHost.run(400)
        assertTrue(TestHost.awaitText(activity, "Το Προϊόν δε Βρέθηκε!", 0).contains("Error: Request failed."))
        silent.close()
    }

    @Test
    fun secondScanInsideTtlComesFromCache() {
        start { s -> s.copy(timingsAndAdvanced = s.timingsAndAdvanced.copy(caching = s.timingsAndAdvanced.caching.copy(enabled = true))) }
        repeat(2) {
            TestHost.scan(activity, "5201234567890")
            TestHost.awaitText(activity, "Φέτα ΠΟΠ 400g")
            TestHost.run(3100)
        }
        // The second scan comes 3.1 s after the first, inside the cache lifetime, so it never
        // reaches the server.
        assertEquals(1, iqom.requests.size)
    }
}
