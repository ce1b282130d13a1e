package com.lanvitec.pricechecker.network

import com.lanvitec.pricechecker.core.AppDefaults
import com.lanvitec.pricechecker.data.ProductInfo
import com.lanvitec.pricechecker.data.settings.SettingsManager
import com.lanvitec.pricechecker.database.LogManager
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.regex.Pattern
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Manages communication with a Lavinet POS system.
 * All network operations go through the common UnifiedTcpManager.
 */
class LavinetManager(private val scope: CoroutineScope) {

    // Uses the unified TCP manager for all network operations.
    private val tcpManager = UnifiedTcpManager(scope) { responseBytes ->
        val responseString = responseBytes.toString(Charsets.UTF_8)
        LogManager.debug("Lavinet", "Raw TCP Response: $responseString")
        parseLavinetResponse(responseBytes)
    }

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    private val _statusMessage = MutableStateFlow("Disconnected")
    val statusMessage: StateFlow<String> = _statusMessage.asStateFlow()

    init {
        // Mirror the connection state from the underlying manager.
        scope.launch {
            tcpManager.isConnected.collect { connected ->
                _isConnected.value = connected
                _statusMessage.value = if (connected) "Connected (Lavinet)" else "Disconnected"
            }
        }
    }

    suspend fun connect(): Result<Unit> {
        val settings = SettingsManager.settings.value.connection.lavinet
        LogManager.info("Lavinet", "Attempting to connect to ${settings.ip}:${settings.port}")
        return tcpManager.connect(settings.ip, settings.port, SettingsManager.settings.value.timingsAndAdvanced.timings.tcpTimeoutMs)
    }

    fun disconnect() {
        LogManager.info("Lavinet", "Disconnecting from Lavinet system")
        tcpManager.disconnect()
    }

    suspend fun queryProduct(barcode: String): Result<ProductInfo> {
        // This flag is copied by the collector in init, so it can briefly trail the TCP manager's
        // real state.
        if (!_isConnected.value) return Result.failure(Exception("Lavinet not connected").also {
            LogManager.error("Lavinet", it.message!!)
        })
        if (barcode.length < AppDefaults.MIN_BARCODE_LENGTH) return Result.failure(Exception("Barcode too short").also {
            LogManager.error("Lavinet", "Barcode too short for Lavinet: '$barcode'")
        })
        LogManager.info("Lavinet", "Sending barcode: $barcode (no prefix)")
        return tcpManager.sendBarcodeAndWaitForResponse(barcode)
    }

    /** Parses the proprietary Lavinet TCP response. */
    private fun parseLavinetResponse(payload: ByteArray): ProductInfo {
        val product = ProductInfo()
        // Only trailing ETX characters are removed.
        val rawString = payload.toString(Charsets.UTF_8).trimEnd(ETX)

        // 1) Description (e.g. "<ESC>%RAKI THRAKIS<ESC>")
        val descStart = rawString.indexOf("$ESC%")
        if (descStart != -1) {
            var desc = rawString.substring(descStart + "$ESC%".length)
            val esc2 = desc.indexOf(ESC)
            // Without a closing ESC, the description runs to the end of the response.
            if (esc2 != -1) desc = desc.substring(0, esc2)
            product.description = desc.replace("\r","").replace("\n","").trim()
        }

        // remove ESC and newlines from whole blob for easier searching
        val cleanedForRegex = rawString.replace(ESC, ' ').replace("\r"," ").replace("\n"," ")

        // 2) Final price "Τελ. τιμή <val>"
        val mFinal = finalPriceRe.matcher(cleanedForRegex)
        if (mFinal.find()) {
            val valRaw = mFinal.group(1)
            product.price = parseGreekAmount(valRaw)
        }

        // 3) Initial price <val>€  (appears right after reference code starting 'B1')
        //    Example: "...<ESC>B1005618 1,59€<ESC>..."
        val b1Idx = rawString.indexOf("${ESC}B1")
        if (b1Idx != -1) {
            // The offset 3 skips ESC, 'B' and '1'.
            var after = rawString.substring(b1Idx + 3) // skip ESC B1
            // skip any leading ESC characters
            while (after.isNotEmpty() && after[0] == ESC) after = after.substring(1)

            // After clean-up, strip stray discount fragments (e.g. ".80") glued right before the amount
            val s = after
                .replace("\r", " ").replace("\n", " ").replace("$ESC", "")
                .replace(Regex("(^|[^0-9])[.,][0-9][A-Z]?(?=(\\d{1,3}(?:\\.\\d{3})*,\\d{2}))"), "$1")
            // The lookbehind stops a match from starting inside a longer digit run, so
            // reference-code digits glued to the amount are not taken as part of it.
            val mInit = euroAmountRe.matcher(s)
            if (mInit.find()) {
                val v = mInit.group(1)
                product.initialPrice = parseGreekAmount(v)
                // Kotlin's == on BigDecimal is equals(), which also compares scale, so this
                // fallback fires only while price still holds a scale-0 zero, i.e. when step 2 set
                // nothing; a parsed "0,00" has scale 2 and is kept.
                if (product.price == BigDecimal.ZERO) product.price = product.initialPrice
            }
        }

        // 4) Discount like "-30.00%"
        val mDisc = discountRe.matcher(cleanedForRegex)
        if (mDisc.find()) {
            val vRaw = mDisc.group(1)
            // Only the first "-N%" anywhere in the blob is used.
            product.discount = vRaw.replace(',', '.').toFloatOrNull() ?: 0f
        }
        // If we didn't capture an explicit discount but both initial & final prices exist,
        // compute discount percentage automatically.
        if (product.discount == 0f && product.initialPrice > BigDecimal.ZERO && product.price > BigDecimal.ZERO && product.initialPrice > product.price) {
            // The divide needs an explicit scale because an exact quotient may not terminate. For
            // example, 1,11 against 1,59 gives 0.698113, so the discount is 30.1887% and rounds to
            // 30.
            val pct = (BigDecimal.ONE - product.price.divide(product.initialPrice, 6, RoundingMode.HALF_UP)) * BigDecimal(100)
            product.discount = pct.toDouble().roundToInt().toFloat()
        }

        LogManager.debug(
            "Lavinet",
            "DESC='${product.description}', PRICE=${product.price}, INIT=${product.initialPrice}, DISC=${product.discount}"
        )
        
        return product
    }
    
    /** Converts Greek amount formats like "1.234,56" to BigDecimal(1234.56) */
    private fun parseGreekAmount(txt: String): BigDecimal {
        val clean = txt.trim()
            .replace(".", "")      // 1. Remove all dots (thousands separator)
            .replace(',', '.')      // 2. Replace comma with dot (decimal separator)
        // Callers pass only text matched by the amount patterns, so this gets digits plus one
        // decimal point and the result has scale 2.
        return BigDecimal(clean)
    }

    companion object {
        // Control characters used by the Lavinet protocol
        private const val ETX = '\u0003'
        private const val ESC = '\u001B'

        // Regex patterns for parsing
        // Price after keyword "Τελ. τιμή"
        private val finalPriceRe = Pattern.compile("Τελ\\.?\\s*τιμή\\s+([0-9]{1,3}(?:\\.[0-9]{3})*,[0-9]{2})", Pattern.CASE_INSENSITIVE)
        private val discountRe = Pattern.compile("-\\s*([0-9]+(?:[.,][0-9]+)?)%")
        private val euroAmountRe = Pattern.compile("(?<!\\d)([0-9]{1,3}(?:\\.[0-9]{3})*,[0-9]{2})\\s*€")
    }
}
