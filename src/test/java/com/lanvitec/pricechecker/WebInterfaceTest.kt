package com.lanvitec.pricechecker

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.text.Html
import androidx.core.content.ContextCompat
import com.lanvitec.pricechecker.core.AppDefaults
import com.lanvitec.pricechecker.data.settings.SettingsManager
import com.lanvitec.pricechecker.data.settings.SettingsRepository
import com.lanvitec.pricechecker.data.types.ConnectionType
import com.lanvitec.pricechecker.database.AppDatabase
import com.lanvitec.pricechecker.database.LogEntry
import com.lanvitec.pricechecker.database.LogLevel
import com.lanvitec.pricechecker.database.LogManager
import com.lanvitec.pricechecker.managers.WebServerManager
import com.lanvitec.pricechecker.stubs.IqomRetailStudioServer
import com.lanvitec.pricechecker.stubs.parseProductTable
import com.lanvitec.pricechecker.utils.FileUtils
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings web interface over HTTP, started the way MainActivity starts it. */
@RunWith(RobolectricTestRunner::class)
class WebInterfaceTest {
    /**
     * Set in start and used by stop, so the server that is stopped belongs to this test's
     * Application.
     */
    private lateinit var app: Application

    @Before
    fun start() {
        // prepare also stops and clears the previous test's WebServerManager singleton, so
        // getInstance below builds one for this Application.
        app = TestHost.prepare { it.copy(connection = it.connection.copy(type = ConnectionType.IQOM_RETAIL_STUDIO)) }
        // Logging needs this Application; the log tests read what gets recorded through it.
        LogManager.initialize(app)
        WebServerManager.getInstance(app).start()
    }

    @After
    fun stop() = WebServerManager.getInstance(app).stop()

    /**
     * location and challenge are null when the response lacks that header.
     */
    private class Reply(val code: Int, val body: String, val location: String?, val challenge: String?)

    private fun request(path: String, method: String = "GET", contentType: String? = null, body: ByteArray? = null,
                        login: String? = "${AppDefaults.WEB_USERNAME}:${AppDefaults.WEB_PASSWORD}"): Reply {
        val conn = URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection
        // Redirects are returned as they are, so tests can assert the 303 status of uploads and
        // deletes.
        conn.instanceFollowRedirects = false
        // The header is Basic plus Base64 of user:password; with login null no header is sent at
        // all.
        login?.let { conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(it.toByteArray())) }
        conn.requestMethod = method
        conn.readTimeout = 20000
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", contentType)
            conn.outputStream.use { it.write(body) }
        }
        // HttpURLConnection throws on inputStream for status 400 and above, so error bodies come
        // from errorStream, which may be null; orEmpty then gives an empty body.
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return Reply(conn.responseCode, stream?.bufferedReader()?.readText().orEmpty(), conn.getHeaderField("Location"),
            conn.getHeaderField("WWW-Authenticate"))
    }

    /**
     * Only values are URL-encoded and keys go in raw, so field names must stay plain ASCII without
     * & or =; Greek text in a value becomes percent-encoded UTF-8.
     */
    private fun postForm(path: String, fields: Map<String, String>) = request(path, "POST", "application/x-www-form-urlencoded",
        fields.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }.toByteArray())

    /** Each file is (field, file name, content). */
    private fun postFiles(path: String, files: List<Triple<String, String, ByteArray>>): Reply {
        // Each part opens with --boundary, its headers and a blank line, then the bytes and a
        // CRLF; the body closes with --boundary--, and no content may contain the boundary.
        val boundary = "----pricechecker-test"
        val out = java.io.ByteArrayOutputStream()
        for ((field, name, content) in files) {
            out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$field\"; filename=\"$name\"\r\nContent-Type: application/octet-stream\r\n\r\n".toByteArray())
            out.write(content)
            out.write("\r\n".toByteArray())
        }
        out.write("--$boundary--\r\n".toByteArray())
        return request(path, "POST", "multipart/form-data; boundary=$boundary", out.toByteArray())
    }

    @Test
    fun settingsPageShowsStoredValues() {
        // The text holds angle brackets and double quotes, so the page must escape them inside the
        // value attribute.
        SettingsManager.updateSettings { s ->
            s.copy(display = s.display.copy(welcomeScreen = s.display.welcomeScreen.copy(line1 = s.display.welcomeScreen.line1.copy(text = "Hello <Shop> \"12\""))))
        }
        val page = request("/").body
        assertTrue(page.contains("name=\"mainLabel1Text\" value=\"Hello &lt;Shop&gt; &quot;12&quot;\""))
        assertTrue(page.contains("<option value=\"IQOM_RETAIL_STUDIO\" selected>"))
        assertTrue(page.contains("name=\"iqomIp\" value=\"127.0.0.1\""))
        // Any remaining {{ means a template placeholder was left unreplaced.
        assertFalse("unfilled placeholder", page.contains("{{"))
        assertEquals(404, request("/nothing-here").code)
    }

    @Test
    fun everyRouteAsksForTheLogin() {
        // One request without credentials and one with a wrong password; both must get 401 with a
        // Basic challenge.
        for (reply in listOf(request("/", login = null), request("/close", "POST", login = "${AppDefaults.WEB_USERNAME}:wrong"))) {
            assertEquals(401, reply.code)
            assertTrue(reply.challenge!!.startsWith("Basic"))
        }
    }

    @Test
    fun saveChangesAndPersistsSettingsAndKeepsOldValueForBadNumber() {
        val before = SettingsManager.settings.value
        // iqomPort is not a number, so the old port must survive; the logo checkbox is absent from
        // the form, which the server reads as unticked.
        val reply = postForm("/save", mapOf("mainLabel1Text" to "Καλώς ήρθατε", "iqomPort" to "not-a-number",
            "tcpTimeoutMs" to "2500", "connection_type" to "LAVINET", "isCacheEnabled" to "on", "unlockPassword" to "4711"))
        assertEquals(200, reply.code)
        val after = SettingsManager.settings.value
        assertEquals("Καλώς ήρθατε", after.display.welcomeScreen.line1.text)
        assertEquals(before.connection.iqomRetailStudio.port, after.connection.iqomRetailStudio.port)
        assertEquals(2500, after.timingsAndAdvanced.timings.tcpTimeoutMs)
        assertEquals(ConnectionType.LAVINET, after.connection.type)
        assertTrue(after.timingsAndAdvanced.caching.enabled)
        assertFalse("unticked checkbox", after.logoAndScreensaver.logo.enabled)
        // The stored copy is compared only after the main looper has run its pending work.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(after, SettingsRepository(app).loadSettings())
    }

    @Test
    fun logoUploadTurnsLogoOnWithItsUri() {
        val reply = postFiles("/upload_logo", listOf(Triple("logo", "shop.png", byteArrayOf(1, 2, 3))))
        // 303 means the upload answers with a redirect rather than a page.
        assertEquals(303, reply.code)
        val logo = SettingsManager.settings.value.logoAndScreensaver.logo
        assertTrue(logo.enabled)
        // The file keeps its uploaded name under filesDir, and the logo's uri is that file's
        // canonical file URI.
        val file = File(app.filesDir, "shop.png")
        assertEquals(file.canonicalFile.toURI().toString(), logo.uri)
        assertEquals(3, file.length())
    }

    @Test
    fun screensaverUploadListsFilesAndDeleteStaysInsideFolder() {
        postFiles("/upload_screensaver", listOf(Triple("f1", "a.png", byteArrayOf(1)), Triple("f2", "b.jpg", byteArrayOf(2))))
        val page = request("/").body
        assertTrue(page.contains("a.png") && page.contains("b.jpg"))

        assertEquals(303, request("/delete_image?filename=a.png").code)
        val dir = FileUtils.getScreensaverDirectory(app)
        assertEquals(listOf("b.jpg"), dir.list()!!.toList())

        val outside = File(app.filesDir, "keep.txt").apply { writeText("x") }
        // ..%2Fkeep.txt decodes to ../keep.txt; the server must refuse it with 400 and leave the
        // file outside the screensaver folder in place.
        assertEquals(400, request("/delete_image?filename=..%2Fkeep.txt").code)
        assertTrue(outside.exists())

        File(dir, "Joe's.png").writeBytes(byteArrayOf(3)) // a name as the share sync may bring it
        // Inside the onclick attribute the apostrophe must appear as &#39; and the quotes as
        // &quot;, so the name cannot end the script's string.
        assertTrue(request("/").body.contains("onclick=\"return confirm(&quot;Delete Joe&#39;s.png?&quot;);\""))
    }

    @Test
    fun exportThenImportRoundTripsAndCorruptImportChangesNothing() {
        // Exported before the change, so a successful import must restore the original settings
        // exactly.
        val exported = request("/export").body
        val original = SettingsManager.settings.value
        SettingsManager.updateSettings { it.copy(timingsAndAdvanced = it.timingsAndAdvanced.copy(security = it.timingsAndAdvanced.security.copy(unlockPassword = "0000"))) }

        assertEquals(200, postFiles("/import", listOf(Triple("settings_file", "s.json", exported.toByteArray()))).code)
        assertEquals(original, SettingsManager.settings.value)

        // Malformed JSON gives 400 and leaves the settings as the previous import restored them.
        assertEquals(400, postFiles("/import", listOf(Triple("settings_file", "s.json", "{ not json".toByteArray()))).code)
        assertEquals(original, SettingsManager.settings.value)
    }

    @Test
    fun testPageQueriesBackEndAndBlankBarcodeGivesCleanForm() {
        val server = IqomRetailStudioServer(0, parseProductTable("5201234567890;Φέτα ΠΟΠ 400g;4.20;5.00"))
        // Port 0 lets NanoHTTPD pick a free port, read back through listeningPort; the second
        // argument runs it as a daemon.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
        try {
            SettingsManager.updateSettings { TestHost.localSettings(it, server.listeningPort) }
            val page = postForm("/test", mapOf("barcode" to "5201234567890")).body
            assertTrue(page, page.contains("<div class=\"line1\">" + Html.escapeHtml("Φέτα ΠΟΠ 400g")))
            // The price is rendered with a decimal comma, a non-breaking space and the euro sign
            // as numeric entities.
            assertTrue(page.contains("4,20&#160;&#8364;</div>"))
            assertTrue(page.contains("/?barcode=5201234567890"))

            // A barcode of only spaces counts as blank: the form comes back without a result
            // block.
            val clean = postForm("/test", mapOf("barcode" to "  ")).body
            assertTrue(clean.contains("name=\"barcode\""))
            assertFalse(clean.contains("class=\"result\""))
        } finally {
            server.stop()
        }
    }

    @Test
    fun logsPageListsLineJustLogged() {
        LogManager.info("WebTest", "marker <42>")
        var page = ""
        // The line may not be stored yet when info returns, so the page is polled up to 50 times
        // at 100 ms, about 5 s, until the escaped marker appears.
        for (i in 0 until 50) {
            page = request("/logs").body
            if (page.contains("marker &lt;42&gt;")) break
            Thread.sleep(100)
        }
        assertTrue(page.contains("<td>WebTest</td><td>marker &lt;42&gt;</td>"))
    }

    @Test
    fun logTableGivesNewestFirstAndDropsLinesOlderThanTheCutoff() {
        val dao = AppDatabase.getDatabase(app).logDao()
        val now = System.currentTimeMillis()
        runBlocking {
            // Timestamps are in milliseconds and 86_400_000 is one day, so this row is 8 days old
            // against a 7-day cutoff and is the only one deleted.
            dao.insert(LogEntry(timestamp = now - 8 * 86_400_000L, level = LogLevel.INFO, tag = "T", message = "old"))
            dao.insert(LogEntry(timestamp = now - 1000, level = LogLevel.ERROR, tag = "T", message = "earlier"))
            dao.insert(LogEntry(timestamp = now, level = LogLevel.DEBUG, tag = "T", message = "latest"))
            dao.deleteOlderThan(now - 7 * 86_400_000L)
            // Newest first: latest, then earlier; with limit = 1 only the latest, a DEBUG line,
            // remains.
            assertEquals(listOf("latest", "earlier"), dao.getRecentLogs().map { it.message })
            assertEquals(listOf(LogLevel.DEBUG), dao.getRecentLogs(limit = 1).map { it.level })
        }
    }

    @Test
    fun restartAndCloseDeliverTheirBroadcasts() {
        val received = mutableListOf<String>()
        val receiver = object : BroadcastReceiver() {
            // Not exported, the receiver still gets broadcasts sent from inside the app.
            override fun onReceive(context: Context?, intent: Intent?) { received.add(intent!!.action!!) }
        }
        ContextCompat.registerReceiver(app, receiver, IntentFilter().apply {
            addAction(AppDefaults.ACTION_RESTART_APP)
            addAction(AppDefaults.ACTION_CLOSE_APP)
        }, ContextCompat.RECEIVER_NOT_EXPORTED)
        assertEquals(200, request("/restart", "POST").code)
        assertEquals(200, request("/close", "POST").code)
        // Broadcasts are delivered on the main looper, so it is idled before checking that both
        // actions arrived in the order sent.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(AppDefaults.ACTION_RESTART_APP, AppDefaults.ACTION_CLOSE_APP), received)
    }
}
