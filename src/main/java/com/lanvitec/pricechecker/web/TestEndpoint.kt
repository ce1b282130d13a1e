/*
 * Serves a browser test page that runs one barcode lookup against whichever back-end the settings
 * select and shows what happened. A form POST goes to handlePost, which reads the barcode and
 * picks a path by connection type. For that path it records a request description and the raw
 * Result text, then turns any ProductInfo into the two display lines. Everything goes to
 * getFormPage, which fills the raw HTML template. The three TCP back-ends share queryOverTcp,
 * which builds and closes its own ConnectionManager for every request.
 */
package com.lanvitec.pricechecker.web

import android.content.Context
import com.lanvitec.pricechecker.R
import com.lanvitec.pricechecker.data.ProductInfo
import com.lanvitec.pricechecker.data.settings.SettingsManager
import com.lanvitec.pricechecker.data.types.BarcodeType
import com.lanvitec.pricechecker.data.types.ConnectionType
import com.lanvitec.pricechecker.database.LogManager
import com.lanvitec.pricechecker.managers.ConnectionManager
import com.lanvitec.pricechecker.network.IqomRetailStudioManager
import com.lanvitec.pricechecker.network.SqlConnectionManager
import fi.iki.elonen.NanoHTTPD
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

object TestEndpoint {

    /**
     * Loads the test_page raw resource on every call; any failure while reading or filling it
     * becomes a 500 plain-text response carrying the exception message.
     */
    fun getFormPage(context: Context, barcode: String? = null, l1: String? = null, l2: String? = null, req: String? = null, res: String? = null): NanoHTTPD.Response {
        return try {
            val htmlTemplate = context.resources.openRawResource(R.raw.test_page).bufferedReader().use { it.readText() }

            // The result section appears when at least one of the four values is non-null;
            // otherwise the placeholder is replaced with an empty string, so it never reaches the
            // browser.
            val fullHtml = if (l1 != null || l2 != null || req != null || res != null) {
                val resultSection = generateResultSection(l1, l2, req, res)
                htmlTemplate.replace("{{RESULT_SECTION}}", resultSection)
            } else {
                htmlTemplate.replace("{{RESULT_SECTION}}", "")
            }

            NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html", fullHtml)
        } catch (e: Exception) {
            NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", "Could not load test page: ${e.message}")
        }
    }

    /**
     * parseBody runs before the parameters are read, because NanoHTTPD merges the POST form fields
     * into session.parameters only once the body has been parsed.
     */
    fun handlePost(context: Context, session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val files = HashMap<String, String>()
        session.parseBody(files)
        // A missing or whitespace-only field becomes "", which sends back the empty form.
        val barcode = session.parameters["barcode"]?.firstOrNull()?.trim() ?: ""

        if (barcode.isBlank()) {
            return getFormPage(context) // Show a clean form
        }

        // The settings are read once, so the request text and the display text both use the same
        // snapshot.
        val settings = SettingsManager.settings.value
        var reqOut = ""
        var resRaw = ""
        // l1 and l2 start as "" rather than null, so once a barcode is submitted getFormPage
        // always draws the result section, even when nothing is found.
        var l1: String? = ""
        var l2: String? = ""

        try {
            val result: ProductInfo? = when (settings.connection.type) {
                ConnectionType.IQOM_RETAIL_STUDIO -> {
                    // runBlocking holds the NanoHTTPD worker thread until the lookup finishes.
                    val res = runBlocking { IqomRetailStudioManager.getProductInfo(barcode) }
                    val iqom = settings.connection.iqomRetailStudio
                    reqOut = "http://${iqom.ip}:${iqom.port}/?barcode=$barcode"
                    // The Result's toString shows either the success value or the failure, and
                    // that text is what the page prints under the response heading.
                    resRaw = res.toString()
                    res.getOrNull()
                }
                ConnectionType.SQL_SERVER -> {
                    val res = runBlocking { SqlConnectionManager.getProductInfo(barcode) }
                    reqOut = "SQL query (generated from settings)"
                    resRaw = res.toString()
                    res.getOrNull()
                }
                ConnectionType.CSA_FARMAKON -> {
                    val res = queryOverTcp(barcode)
                    val csa = settings.connection.csaFarmakon
                    // The prefix only changes the request text shown on the page. For example,
                    // EAN13 with 5201234567890 is shown as F5201234567890\r followed by the IP and
                    // port.
                    val prefix = when (csa.barcodeType) {
                        BarcodeType.NO_PREFIX -> ""
                        BarcodeType.EAN8 -> "FF"
                        BarcodeType.EAN13 -> "F"
                        BarcodeType.UPCA -> "A"
                        BarcodeType.UPCE -> "E"
                        BarcodeType.ITF -> "i"
                        BarcodeType.CODE39_32 -> "*"
                        BarcodeType.CODABAR -> "%"
                        BarcodeType.CODE128 -> "#"
                        BarcodeType.EAN128 -> "P"
                    }
                    // Inside a Kotlin string, \\r is a backslash followed by the letter r, so the
                    // page shows the carriage return as visible text.
                    reqOut = "${prefix}${barcode}\\r → ${csa.ip}:${csa.port}"
                    resRaw = res.toString()
                    res.getOrNull()
                }
                ConnectionType.LAVINET -> {
                    val res = queryOverTcp(barcode)
                    val lavinet = settings.connection.lavinet
                    reqOut = "$barcode\\r → ${lavinet.ip}:${lavinet.port} (no prefix)"
                    resRaw = res.toString()
                    res.getOrNull()
                }
                ConnectionType.PYLON -> {
                    val res = queryOverTcp(barcode)
                    val pylon = settings.connection.pylon
                    reqOut = "$barcode\\r → ${pylon.ip}:${pylon.port} (no prefix)"
                    resRaw = res.toString()
                    res.getOrNull()
                }
            }

            // Now process the result and populate display text.
            if (result == null) {
                // The product is not found: both lines stay empty.
                l1 = ""
            } else {
                // Only a discount above zero takes this branch; a zero or negative discount shows
                // the plain description and price.
                if (result.discount > 0) {
                    // The product is found and the discount is applied.
                    l1 = (result.description ?: "") + " " + settings.display.productFound.discount.suffixText
                    // For example, with fromText "From ", toText "To ", an initial price of 10.00
                    // and a price of 8.00, this line reads "From 10.00 - To 8.00".
                    l2 = settings.display.productFound.discount.fromText + result.formattedInitialPrice + " - " + settings.display.productFound.discount.toText + result.formattedPrice
                } else {
                    // No discount: the description and price are displayed.
                    l1 = result.description ?: ""
                    l2 = result.formattedPrice
                }
            }

        } catch (e: Exception) {
            // Any request text or display lines that were set before the throw are kept; only the
            // response text is replaced.
            resRaw = "ERROR: ${e.message}"
            LogManager.error("TestEndpoint", "Test failed for barcode $barcode: ${e.message}")
        }

        return getFormPage(context, barcode = barcode, l1 = l1, l2 = l2, req = reqOut, res = resRaw)
    }

    /**
     * A fresh ConnectionManager connects to the configured TCP back-end by itself; the query waits
     * until that attempt has settled, and the connection and its scope are closed afterwards. The
     * scope runs one coroutine at a time in order. The back-end manager's copy of the TCP manager's
     * connected flag is queued on it before ConnectionManager reports "Connected", so it has run
     * once an empty job launched after that has. An exception thrown by queryProduct is turned
     * into a failed Result, so it appears in the response text and does not reach the outer catch.
     */
    private fun queryOverTcp(barcode: String): Result<ProductInfo?> = runBlocking {
        // SupervisorJob means one failing child coroutine does not cancel the scope's other
        // coroutines.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
        val manager = ConnectionManager(scope)
        try {
            // If neither status arrives within tcpTimeoutMs, withTimeoutOrNull yields null and the
            // query still runs.
            withTimeoutOrNull(SettingsManager.tcpTimeoutMs.toLong()) {
                manager.connectionStatus.first { it.startsWith("Connected") || it.startsWith("Connection Failed") }
            }
            scope.launch { }.join()
            manager.queryProduct(barcode)
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            // The finally block runs on success, on failure and on timeout alike; the connection
            // is closed before its scope is cancelled.
            manager.disconnect()
            scope.cancel()
        }
    }

    private fun escapeForHtml(text: String?): String {
        // A null value becomes an empty string before markup characters are escaped.
        return android.text.Html.escapeHtml(text ?: "")
    }

    private fun generateResultSection(l1: String?, l2: String?, req: String?, res: String?): String {
        // All four values pass through escapeForHtml before being placed in the markup, and
        // trimIndent strips the shared leading indentation from the block.
        return """
            <div class="result">
                <h3>📱 Price Checker Display Preview</h3>
                <div class="display-preview">
                    <div class="line1">${escapeForHtml(l1)}</div>
                    <div class="line2">${escapeForHtml(l2)}</div>
                </div>

                <div class="communication">
                    <h3>📡 Communication Details</h3>
                    <div class="comm-section">
                        <div class="comm-label">REQUEST SENT</div>
                        <pre>${escapeForHtml(req)}</pre>
                    </div>
                    <div class="comm-section">
                        <div class="comm-label">RESPONSE RECEIVED</div>
                        <pre>${escapeForHtml(res)}</pre>
                    </div>
                </div>
            </div>
        """.trimIndent()
    }
}
