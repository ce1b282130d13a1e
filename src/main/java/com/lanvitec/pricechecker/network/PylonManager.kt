package com.lanvitec.pricechecker.network

import com.lanvitec.pricechecker.core.AppDefaults
import com.lanvitec.pricechecker.data.ProductInfo
import com.lanvitec.pricechecker.data.settings.SettingsManager
import com.lanvitec.pricechecker.database.LogManager
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Manages communication with a Pylon POS system over the common UnifiedTcpManager.
 *
 * The request is the bare barcode followed by CR. The answer is one or more frames, each ending in
 * ETX; the last frame of an answer ends in EOT + ETX. Every frame holds lines separated by CR/LF:
 *   D<description>        product description
 *   P<final price>        final price, Greek format "1.234,56"
 *   I<initial price>      price before discount (optional)
 *   %<discount>           discount percentage (optional)
 *   N                     barcode not found
 */
class PylonManager(private val scope: CoroutineScope) {

    // Frames of an answer that is not complete yet; only touched from the receive loop.
    private val pendingFrames = StringBuilder()

    private val tcpManager = UnifiedTcpManager(scope) { responseBytes ->
        LogManager.debug("Pylon", "Raw TCP Response: ${responseBytes.toString(Charsets.UTF_8)}")
        parsePylonResponse(responseBytes)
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
                _statusMessage.value = if (connected) "Connected (Pylon)" else "Disconnected"
            }
        }
    }

    suspend fun connect(): Result<Unit> {
        val settings = SettingsManager.settings.value.connection.pylon
        LogManager.info("Pylon", "Attempting to connect to ${settings.ip}:${settings.port}")
        // Frames left over from an earlier connection would otherwise be prefixed to the next
        // answer.
        pendingFrames.clear()
        return tcpManager.connect(settings.ip, settings.port, SettingsManager.tcpTimeoutMs)
    }

    fun disconnect() {
        LogManager.info("Pylon", "Disconnecting from Pylon system")
        tcpManager.disconnect()
    }

    suspend fun queryProduct(barcode: String): Result<ProductInfo> {
        // it.message is the literal text given just above, so it is never null.
        if (!_isConnected.value) return Result.failure(Exception("Pylon not connected").also {
            LogManager.error("Pylon", it.message!!)
        })
        if (barcode.length < AppDefaults.MIN_BARCODE_LENGTH) return Result.failure(Exception("Barcode too short").also {
            LogManager.error("Pylon", "Barcode too short for Pylon: '$barcode'")
        })
        LogManager.info("Pylon", "Sending barcode: $barcode (no prefix)")
        return tcpManager.sendBarcodeAndWaitForResponse(barcode)
    }

    /** Collects frames until the answer's EOT, then parses the whole answer. */
    private fun parsePylonResponse(payload: ByteArray): ProductInfo {
        // The trailing ETX is stripped from each frame, so an answer ends when the buffer ends in
        // EOT. For example, "DMilk\r\nP1,20" + EOT + ETX leaves EOT last.
        pendingFrames.append(payload.toString(Charsets.UTF_8).trimEnd(ETX))
        // Until EOT arrives the frames stay buffered, and only the placeholder description comes
        // back.
        if (!pendingFrames.endsWith(EOT)) return ProductInfo(description = INCOMPLETE)
        val answer = pendingFrames.toString().trimEnd(EOT)
        pendingFrames.clear()

        val product = ProductInfo()
        // CR and LF are split separately, so CRLF leaves empty pieces, which the filter drops.
        for (line in answer.split('\r', '\n').map { it.trim() }.filter { it.isNotEmpty() }) {
            // Every line here is non-empty, so line[0] exists. A one-letter line such as "N" gives
            // an empty value.
            val value = line.substring(1).trim()
            // Unknown first letters are ignored, and 'N' discards whatever was already parsed.
            // "12,5" reads as 12.5, and an unparseable discount reads as 0. Prices drop dots as
            // thousand separators, and unparseable text reads as zero.
            when (line[0]) {
                'N' -> return ProductInfo(description = "Product Not Found")
                'D' -> product.description = value
                'P' -> product.price = parseGreekAmount(value)
                'I' -> product.initialPrice = parseGreekAmount(value)
                '%' -> product.discount = value.replace(',', '.').toFloatOrNull() ?: 0f
            }
        }
        // Without an explicit discount, it is computed from the two prices.
        if (product.discount == 0f && product.initialPrice > product.price && product.price > BigDecimal.ZERO) {
            // The guard keeps the divisor above zero and the result between 0 and 100. Dividing to
            // 6 places avoids an ArithmeticException on quotients like 1/3. Example: 7.50 / 10.00
            // = 0.750000, and 1 - 0.75 = 0.25, times 100 gives 25.
            val pct = (BigDecimal.ONE - product.price.divide(product.initialPrice, 6, RoundingMode.HALF_UP)) * BigDecimal(100)
            // The percentage is rounded to a whole number, so 33.3333 becomes 33.
            product.discount = pct.toDouble().roundToInt().toFloat()
        }
        // The description is still null only when no D line arrived.
        if (product.description == null) product.description = "Unknown Response Format: '$answer'"
        LogManager.debug("Pylon", "DESC='${product.description}', PRICE=${product.price}, INIT=${product.initialPrice}, DISC=${product.discount}")
        return product
    }

    /** Converts Greek amount formats like "1.234,56" to BigDecimal(1234.56) */
    private fun parseGreekAmount(txt: String): BigDecimal =
        txt.replace(".", "").replace(',', '.').toBigDecimalOrNull() ?: BigDecimal.ZERO

    companion object {
        private const val ETX = '\u0003'
        private const val EOT = '\u0004'
        private const val INCOMPLETE = "__PYLON_INCOMPLETE__"
    }
}
