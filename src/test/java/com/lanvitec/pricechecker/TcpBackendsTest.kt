package com.lanvitec.pricechecker

import com.lanvitec.pricechecker.data.ProductInfo
import com.lanvitec.pricechecker.data.settings.SettingsManager
import com.lanvitec.pricechecker.data.types.ConnectionType
import com.lanvitec.pricechecker.database.LogManager
import com.lanvitec.pricechecker.managers.ConnectionManager
import com.lanvitec.pricechecker.stubs.PosTcpServer
import com.lanvitec.pricechecker.stubs.parseProductTable
import java.io.OutputStream
import java.math.BigDecimal
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The TCP back-ends through ConnectionManager, as MainViewModel uses it, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class TcpBackendsTest {
    /**
     * Rows are barcode;description;price with optional further columns. The tests expect row two
     * to give price 7.50, initial price 10.00 and 25% off. Row three's 1234.56 against 1500.00
     * also works out to about 17.7%, the value its fifth column holds.
     */
    private val table = parseProductTable(
        """
        5201234567890;Φέτα ΠΟΠ 400g;4.20
        5209876543210;Ελαιόλαδο 1L;7.50;10.00
        12345670;Μέλι 250g;1234.56;1500.00;17.70
        5200000000011;Ρύζι 500g;1.11;1.59
        """
    )
    // One coroutine at a time, in order, as on MainViewModel's main thread and the test page.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    /**
     * Every server a test starts, including a restart on a reused port, so tearDown can stop them
     * all even after a failed assertion.
     */
    private val servers = mutableListOf<PosTcpServer>()

    @After
    fun tearDown() {
        // Ends every coroutine that this test's ConnectionManager instances launched; JUnit builds
        // a new instance per test, so each test gets a fresh scope.
        scope.cancel()
        servers.forEach { it.stop() }
    }

    private fun serve(type: ConnectionType, port: Int = 0): PosTcpServer {
        // Constructing the server starts it listening, as the restart in
        // droppedServerFailsAndLaterConnectWorks relies on; with port 0 the system picks a free
        // port and server.port holds the real one, which is then written into the settings with
        // only the connection type switched.
        val server = PosTcpServer(type.name, port, table).also { servers.add(it) }
        TestHost.prepare { s ->
            val local = TestHost.localSettings(s, server.port)
            local.copy(connection = local.connection.copy(type = type))
        }
        return server
    }

    /**
     * The manager is built only after serve has stored the settings, and the wait keeps queries
     * from racing the first connection.
     */
    private fun connected(): ConnectionManager = ConnectionManager(scope).also { awaitConnected(it) }

    private fun awaitConnected(manager: ConnectionManager) = runBlocking {
        // withTimeout throws after 5 s without a status starting with Connected, which fails the
        // test.
        withTimeout(5000) { manager.connectionStatus.first { it.startsWith("Connected") } }
        // An empty job joined on the single-lane scope returns only after every coroutine queued
        // ahead of it has run.
        scope.launch { }.join() // as the test page: the back-end's copy of the flag has run
    }

    /**
     * Blocks on the suspending query; a failed query comes back as a failed Result rather than a
     * thrown exception, so tests check isFailure.
     */
    private fun ConnectionManager.query(barcode: String): Result<ProductInfo> = runBlocking { queryProduct(barcode) }

    @Test
    fun csaFarmakonProductDiscountUnknownPrefixAndShortBarcode() {
        val server = serve(ConnectionType.CSA_FARMAKON)
        val manager = connected()

        val plain = manager.query("5201234567890").getOrThrow()
        assertEquals("Φέτα ΠΟΠ 400g", plain.description)
        assertEquals(BigDecimal("4.20"), plain.price)
        assertEquals(0f, plain.discount)

        val discounted = manager.query("5209876543210").getOrThrow()
        assertEquals(BigDecimal("7.50"), discounted.price)
        assertEquals(25f, discounted.discount)
        assertEquals(BigDecimal("10.00"), discounted.initialPrice)

        // An unknown barcode is a successful result with a placeholder description, not a failure.
        assertEquals("Product Not Found", manager.query("5200000009999").getOrThrow().description)
        assertEquals("F5201234567890", server.requests.first()) // the default type, EAN13

        // A barcode too short for the back-end fails before anything is sent, so the server's
        // request count stays unchanged.
        val sent = server.requests.size
        assertTrue(manager.query("12345").isFailure)
        assertEquals(sent, server.requests.size)
    }

    @Test
    fun lavinetProductDiscountAndUnknown() {
        serve(ConnectionType.LAVINET)
        val manager = connected()

        val honey = manager.query("12345670").getOrThrow()
        assertEquals("Μέλι 250g", honey.description)
        assertEquals(BigDecimal("1234.56"), honey.price)
        assertEquals(BigDecimal("1500.00"), honey.initialPrice)
        assertEquals(17.7f, honey.discount)

        val rice = manager.query("5200000000011").getOrThrow()
        assertEquals(30f, rice.discount) // computed: 1,11 against 1,59

        // Lavinet marks an unknown item with its own description and a zero price, still as a
        // success.
        val unknown = manager.query("5200000009999").getOrThrow()
        assertEquals("ΑΓΝΩΣΤΟ ΕΙΔΟΣ", unknown.description)
        assertEquals(BigDecimal.ZERO, unknown.price)
    }

    @Test
    fun pylonSplitAnswerYieldsOneProduct() {
        val server = serve(ConnectionType.PYLON)
        val manager = connected()

        val oil = manager.query("5209876543210").getOrThrow()
        assertEquals("Ελαιόλαδο 1L", oil.description)
        assertEquals(BigDecimal("7.50"), oil.price)
        assertEquals(25f, oil.discount)

        val honey = manager.query("12345670").getOrThrow()
        assertEquals("Μέλι 250g", honey.description)
        assertEquals(BigDecimal("1234.56"), honey.price)
        assertEquals(17.7f, honey.discount)

        assertEquals("Product Not Found", manager.query("5200000009999").getOrThrow().description)
        // Each query produced exactly one request, the bare barcode, so an answer arriving in
        // pieces was taken as one reply.
        assertEquals(listOf("5209876543210", "12345670", "5200000009999"), server.requests)
    }

    @Test
    fun droppedServerFailsAndLaterConnectWorks() {
        val first = serve(ConnectionType.LAVINET)
        val manager = connected()
        first.stop()
        // With the server gone, the query fails rather than returning a product.
        assertTrue(manager.query("5201234567890").isFailure)

        // A fresh server on the same port, followed by an explicit connect and wait, after which
        // queries succeed again.
        PosTcpServer("LAVINET", first.port, table).also { servers.add(it) }
        manager.connect()
        awaitConnected(manager)
        assertEquals("Φέτα ΠΟΠ 400g", manager.query("5201234567890").getOrThrow().description)
    }

    /** CSA Farmakon set to [port] on this machine, with the given TCP timeout. */
    private fun csaAt(port: Int, tcpTimeoutMs: Int = 5000) = TestHost.prepare { s ->
        val local = TestHost.localSettings(s, port)
        // LogManager is also initialised on the prepared Application, which awaitLogs needs in
        // order to read log lines.
        local.copy(connection = local.connection.copy(type = ConnectionType.CSA_FARMAKON),
            timingsAndAdvanced = local.timingsAndAdvanced.copy(timings = local.timingsAndAdvanced.timings.copy(tcpTimeoutMs = tcpTimeoutMs)))
    }.also { LogManager.initialize(it) }

    /** A server of the test's own for one request: [answer] writes the reply, the connection stays open 2 s. */
    private fun rawCsa(tcpTimeoutMs: Int = 5000, answer: (OutputStream) -> Unit): ServerSocket {
        // Loopback only, backlog 5, port chosen by the system; the thread below serves one
        // connection and no more.
        val raw = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            // The request is read byte by byte up to its carriage return before answering; the 2 s
            // sleep keeps the socket open so the client sees no end of stream while it parses.
            raw.accept().use { s ->
                while (s.getInputStream().read() != '\r'.code) Unit
                answer(s.getOutputStream())
                Thread.sleep(2000)
            }
        }
        // Settings are written after binding, since the port is only known then.
        csaAt(raw.localPort, tcpTimeoutMs)
        return raw
    }

    @Test
    fun csaFarmakonUnknownAnswerFormat() {
        rawCsa { it.write("OK\u0003".toByteArray()) }.use {
            val info = connected().query("5201234567890").getOrThrow()
            assertEquals("Unknown Response Format: 'OK'", info.description)
        }
    }

    @Test
    fun frameSplitOverTwoReadsIsOneAnswerAndUnframedBytesWaitForReadTimeoutOrEndOfStream() {
        val answer = "\u001BEΦέτα ΠΟΠ 400g\u001BF\r\nΕΚΠΤΩΣΗ: 25% - 10,00€\r\nΤΙΜΗ: 7,50€\u0003".toByteArray()
        // The first 58 bytes end just after the discount line's CRLF, so the price line and
        // terminator come 300 ms later in a second read that must join the first.
        rawCsa { out -> out.write(answer, 0, 58); out.flush(); Thread.sleep(300); out.write(answer, 58, answer.size - 58) }.use {
            val info = connected().query("5201234567890").getOrThrow()
            assertEquals(BigDecimal("7.50"), info.price)
            assertEquals(25f, info.discount)
        }
        // The read timeout equals the query's wait, so the query has failed when the reply is taken;
        // the connection stays open past the log wait, so the end of the stream does not flush it.
        rawCsa(tcpTimeoutMs = 300) { it.write("OK".toByteArray()); Thread.sleep(6000) }.use {
            // Only the log records the late parse; finding its line shows the bytes were taken at
            // the read timeout and not at the end of the stream.
            assertTrue(connected().query("5201234567890").isFailure)
            TestHost.awaitLogs { logs -> logs.any { it.message == "Parsed ProductInfo: Unknown Response Format: 'OK', Price: 0" } }
        }
        // Closing right after the write ends the stream while the query still waits, so the
        // unframed bytes are delivered as its answer.
        rawCsa { it.write("OK".toByteArray()); it.close() }.use {
            assertEquals("Unknown Response Format: 'OK'", connected().query("5201234567890").getOrThrow().description)
        }
    }

    @Test
    fun hostThatAnswersNoConnectionFailsAfterTheTcpTimeout() {
        // Its queue filled and never accepted, the listener leaves further connection attempts unanswered.
        val full = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // Three connects, each limited to 200 ms with errors swallowed, use up the backlog of 1.
        val queued = (0 until 3).map { Socket().apply { runCatching { connect(full.localSocketAddress, 200) } } }
        csaAt(full.localPort, tcpTimeoutMs = 500)
        // Built without waiting for Connected: with a 500 ms TCP timeout the status must turn to
        // Connection Failed within the 3 s limit.
        val manager = ConnectionManager(scope)
        runBlocking { withTimeout(3000) { manager.connectionStatus.first { it.startsWith("Connection Failed") } } }
        (queued + full).forEach { it.close() }
    }
}
