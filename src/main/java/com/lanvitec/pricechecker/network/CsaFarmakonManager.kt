/*
 * Bridges a barcode scanner to a CSA Farmakon price server over a TCP link that UnifiedTcpManager
 * owns. connect opens the link using the current settings, and the connection flow drives the
 * isConnected and statusMessage state. queryProduct prefixes the barcode by its configured type
 * and sends it. Each reply frame goes to parseEscPosResponse, which pulls out the description,
 * price and optional discount. connect must succeed before queryProduct, which refuses to send
 * while disconnected.
 */
package com.lanvitec.pricechecker.network

import com.lanvitec.pricechecker.core.AppDefaults
import com.lanvitec.pricechecker.data.ProductInfo
import com.lanvitec.pricechecker.data.settings.SettingsManager
import com.lanvitec.pricechecker.data.types.BarcodeType
import com.lanvitec.pricechecker.database.LogManager
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CsaFarmakonManager(private val scope: CoroutineScope) {

    /**
     * The lambda is the reply parser handed to the TCP layer: it logs the raw bytes as UTF-8 and
     * turns them into a ProductInfo.
     */
    private val tcpManager = UnifiedTcpManager(scope) { responseData ->
        LogManager.debug("CsaFarmakon", "Raw TCP Response: ${String(responseData, Charsets.UTF_8)}")
        parseEscPosResponse(responseData)
    }

    /**
     * Mirrors the TCP manager's connection flow through the collector in init, so callers never
     * touch tcpManager directly.
     */
    private val _isConnected = MutableStateFlow(false)
    val isConnected = _isConnected.asStateFlow()

    private val _statusMessage = MutableStateFlow("Disconnected")
    val statusMessage = _statusMessage.asStateFlow()

    init {
        scope.launch {
            // Runs for as long as scope lives, and rewrites both the connection flag and the
            // status text on every change.
            tcpManager.isConnected.collect { isConnected ->
                _isConnected.value = isConnected
                _statusMessage.value = if (isConnected) "Connected (CSA Farmakon)" else "Disconnected"
            }
        }
    }

    suspend fun connect(): Result<Unit> {
        // Settings are read on each call, so a changed IP, port or timeout takes effect at the
        // next connect without rebuilding the manager.
        val settings = SettingsManager.settings.value.connection.csaFarmakon
        LogManager.info("CsaFarmakon", "Attempting to connect to ${settings.ip}:${settings.port}")
        return tcpManager.connect(
            settings.ip,
            settings.port,
            SettingsManager.settings.value.timingsAndAdvanced.timings.tcpTimeoutMs // Use general TCP timeout
        )
    }

    fun disconnect() {
        LogManager.info("CsaFarmakon", "Disconnecting from CSA Farmakon system")
        tcpManager.disconnect()
    }

    suspend fun queryProduct(barcode: String): Result<ProductInfo> {
        // Checks the mirrored flag, so a query made before the init collector has seen a
        // connection fails at once instead of reaching the socket.
        if (!_isConnected.value) {
            val errorMsg = "CSA Farmakon not connected"
            LogManager.error("CsaFarmakon", errorMsg)
            return Result.failure(Exception(errorMsg))
        }
        // The log keeps the rejected barcode, but the returned failure carries only a short
        // message.
        if (barcode.length < AppDefaults.MIN_BARCODE_LENGTH) {
            val errorMsg = "Barcode too short for CSA Farmakon: '$barcode'"
            LogManager.error("CsaFarmakon", errorMsg)
            return Result.failure(Exception("Barcode too short"))
        }

        val settings = SettingsManager.settings.value.connection.csaFarmakon
        // Example: with barcodeType EAN13 and barcode "5201234567890", the server receives
        // "F5201234567890". With NO_PREFIX the barcode goes out unchanged.
        val formattedBarcode = getBarcodePrefix(settings.barcodeType) + barcode
        LogManager.info("CsaFarmakon", "Sending barcode: $formattedBarcode (type: ${settings.barcodeType})")
        return tcpManager.sendBarcodeAndWaitForResponse(formattedBarcode)
    }

    /**
     * The when covers every BarcodeType constant without an else branch, so adding a constant
     * forces a new prefix here before the code compiles.
     */
    private fun getBarcodePrefix(barcodeType: BarcodeType): String {
        return when (barcodeType) {
            BarcodeType.EAN8 -> "FF"
            BarcodeType.EAN13 -> "F"
            BarcodeType.UPCA -> "A"
            BarcodeType.UPCE -> "E"
            BarcodeType.ITF -> "i"
            BarcodeType.CODE39_32 -> "*"
            BarcodeType.CODABAR -> "%"
            BarcodeType.CODE128 -> "#"
            BarcodeType.EAN128 -> "P"
            BarcodeType.NO_PREFIX -> ""
        }
    }

    /**
     * Answer layout (one frame, UTF-8, ending in ETX; every line but the last ends in CR LF):
     *   ESC 'E' <description> ESC 'F'
     *   ΕΚΠΤΩΣΗ: <percentage>% - <initial price>€     only for a discounted product
     *   ΤΙΜΗ: <price>€                                 price -1 when the barcode is unknown
     * Older firmware sends "P.E <description>" and "P.8 <price>€" in place of the first and last
     * lines. Amounts use a decimal comma, e.g. "4,20€".
     */
    private fun parseEscPosResponse(responseBytes: ByteArray): ProductInfo {
        // Only trailing ETX, CR and LF are stripped, so the markers and line breaks inside the
        // frame stay for the searches below.
        val receivedString = String(responseBytes, Charsets.UTF_8).trimEnd(ETX, '\r', '\n')

        // Copy of the response with line breaks removed, for logging
        val parsedDisplayText = receivedString.replace("\r", "").replace("\n", "").replace("$ESC", "").replace("$ETX", "")
        LogManager.debug("CsaFarmakon", "Received Raw String for Parsing: '${parsedDisplayText}'")

        val currentInfo = ProductInfo()

        // Handle "Product Not Found" (price -1)
        if (receivedString.contains("ΤΙΜΗ: -1", ignoreCase = true)) {
            currentInfo.description = "Product Not Found"
            currentInfo.price = BigDecimal.ZERO
            LogManager.debug("CsaFarmakon", "Parsed: 'Product Not Found' (based on price -1).")
            return currentInfo
        }

        // Handle "ΑΓΝΩΣΤΟ ΕΙΔΟΣ" (Product Not Found)
        if (receivedString.contains("ΑΓΝΩΣΤΟ ΕΙΔΟΣ", ignoreCase = true)) {
            currentInfo.description = "Product Not Found"
            currentInfo.price = BigDecimal.ZERO
            LogManager.debug("CsaFarmakon", "Parsed: 'Product Not Found' (based on 'ΑΓΝΩΣΤΟ ΕΙΔΟΣ' text).")
            return currentInfo
        }

        // --- Parse Description ---
        val descPattern = "${ESC}E"
        // Takes the text after ESC 'E' up to the next ESC, CR or LF. Example: ESC "E Aspirin
        // 500mg" ESC "F" gives "Aspirin 500mg".
        val descIndex = receivedString.indexOf(descPattern)
        if (descIndex != -1) {
            val potentialDescSegment = receivedString.substring(descIndex + descPattern.length)
            val descEndIndex = potentialDescSegment.indexOfAny(charArrayOf(ESC, '\r', '\n'))
            currentInfo.description = potentialDescSegment.substring(0, if (descEndIndex == -1) potentialDescSegment.length else descEndIndex).trim()
            LogManager.debug("CsaFarmakon", "Parsed Description: '${currentInfo.description}'")
        } else if (receivedString.contains("P.E", ignoreCase = true)) {
            // Fallback: description following the P.E marker
            val pDotEIndex = receivedString.indexOf("P.E", ignoreCase = true)
            if (pDotEIndex != -1) {
                // Adds 4 to skip "P.E" and the single character after it.
                var descText = receivedString.substring(pDotEIndex + 4).trim()
                val endOfPEDesc = descText.indexOfAny(charArrayOf(ESC, '\r', '\n'))
                if (endOfPEDesc != -1) {
                    descText = descText.substring(0, endOfPEDesc).trim()
                }
                currentInfo.description = descText
                LogManager.debug("CsaFarmakon", "Parsed Description (P.E fallback): '${currentInfo.description}'")
            }
        }

        // --- Parse Price ---
        val pricePrefix = "ΤΙΜΗ:"
        val priceIndex = receivedString.indexOf(pricePrefix)
        if (priceIndex != -1) {
            // Takes everything after "ΤΙΜΗ:" to the end of the string. This works because the
            // price line comes last and its line ending was trimmed at the start.
            var priceText = receivedString.substring(priceIndex + pricePrefix.length).trim()
            val euroSymbol = "€"
            if (priceText.endsWith(euroSymbol)) {
                priceText = priceText.substring(0, priceText.length - euroSymbol.length).trim()
            }
            val cleanedPriceText = priceText.replace(',', '.')
            // Example: "ΤΙΜΗ: 4,20€" becomes "4,20", then "4.20", then BigDecimal 4.20. Text that
            // cannot be parsed gives zero instead of an error.
            currentInfo.price = cleanedPriceText.toBigDecimalOrNull() ?: BigDecimal.ZERO
            LogManager.debug("CsaFarmakon", "Parsed Price: ${currentInfo.price}")
        } else if (receivedString.contains("P.8", ignoreCase = true)) {
            // Fallback: price following the P.8 marker
            val pDot8Index = receivedString.indexOf("P.8", ignoreCase = true)
            if (pDot8Index != -1) {
                // Same offset rule as the P.E fallback. This branch also cuts at ESC, CR or LF,
                // because the P.8 text may not be the last thing in the frame.
                var priceText = receivedString.substring(pDot8Index + 4).trim()
                val endOfP8Price = priceText.indexOfAny(charArrayOf(ESC, '\r', '\n'))
                if (endOfP8Price != -1) {
                    priceText = priceText.substring(0, endOfP8Price).trim()
                }
                val euroSymbol = "€"
                if (priceText.endsWith(euroSymbol)) {
                    priceText = priceText.substring(0, priceText.length - euroSymbol.length).trim()
                }
                val cleanedPriceText = priceText.replace(',', '.')
                currentInfo.price = cleanedPriceText.toBigDecimalOrNull() ?: BigDecimal.ZERO
                LogManager.debug("CsaFarmakon", "Parsed Price (P.8 fallback): ${currentInfo.price}")
            }
        }

        // --- Parse Discount and Initial Price (if available) ---
        // Expected as "<percentage> - <initial price>"
        val discountPrefix = "ΕΚΠΤΩΣΗ:"
        // Matched case-insensitively, unlike the price prefix. A discount line with no " - "
        // separator leaves discount and initialPrice untouched.
        val discountLineIndex = receivedString.indexOf(discountPrefix, ignoreCase = true)
        if (discountLineIndex != -1) {
            val dashSeparator = " - "
            val discountPart = receivedString.substring(discountLineIndex + discountPrefix.length)
            val dashIndex = discountPart.indexOf(dashSeparator)
            if (dashIndex != -1) {
                val discountPercentageString = discountPart.substring(0, dashIndex).trim()
                var initialPriceString = discountPart.substring(dashIndex + dashSeparator.length)
                val endOfInitialPrice = initialPriceString.indexOfAny(charArrayOf(ESC, '\r', '\n'))
                if (endOfInitialPrice != -1) {
                    initialPriceString = initialPriceString.substring(0, endOfInitialPrice).trim()
                }
                val euroSymbol = "€"
                if (initialPriceString.endsWith(euroSymbol)) {
                    initialPriceString = initialPriceString.substring(0, initialPriceString.length - euroSymbol.length).trim()
                }
                // Example: "ΕΚΠΤΩΣΗ: 10% - 4,67€" followed by CR LF gives a percentage of "10%",
                // so discount is 10f. The initial price is cut at CR to "4,67€", so initialPrice
                // is 4.67.
                currentInfo.discount = discountPercentageString.trimEnd('%').toFloatOrNull() ?: 0f
                currentInfo.initialPrice = initialPriceString.replace(',', '.').toBigDecimalOrNull() ?: BigDecimal.ZERO
                LogManager.debug("CsaFarmakon", "Parsed Discount: ${currentInfo.discount}%, Initial Price: ${currentInfo.initialPrice}")
            }
        }

        // Fallback for unrecognised formats
        if (currentInfo.description == null && currentInfo.price == BigDecimal.ZERO) {
            currentInfo.description = "Unknown Response Format: '$parsedDisplayText'"
            LogManager.error("CsaFarmakon", "Unknown response format, defaulting to generic message. Raw: '$parsedDisplayText'")
        }

        return currentInfo
    }

    /**
     * Control characters used to locate the description marker and to trim the end of each frame.
     */
    companion object {
        // ESC/POS control characters
        private const val ESC = '\u001B'
        private const val ETX = '\u0003' // End of Text
    }
}
