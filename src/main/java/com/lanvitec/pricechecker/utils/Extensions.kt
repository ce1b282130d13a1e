package com.lanvitec.pricechecker.utils

import com.lanvitec.pricechecker.core.AppDefaults
import java.math.BigDecimal
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException

/**
 * Centralized extension functions for the application.
 *
 * Categories:
 * - String extensions: Barcode length checks, conversions
 * - Throwable extensions: Error type detection
 * - Long extensions: Formatting utilities
 */

// region String Extensions

/**
 * Checks if the string is a valid barcode length.
 *
 * Barcode minimum length is 6 characters.
 *
 * @return True if string meets minimum barcode length requirement
 */
fun String.isValidBarcodeLength(): Boolean {
    // The two length checks share the 6-character threshold and must stay complementary; changing
    // one alone lets a string pass both or neither.
    return this.length >= AppDefaults.MIN_BARCODE_LENGTH
}

/**
 * Checks if the string is too short to be a valid barcode.
 *
 * @return True if string is shorter than minimum barcode length
 */
fun String.isTooShortForBarcode(): Boolean {
    return this.length < AppDefaults.MIN_BARCODE_LENGTH
}

/**
 * Safely converts a string to BigDecimal, handling both comma and dot decimal separators.
 *
 * Examples:
 * - "1234.56" -> 1234.56
 * - "1234,56" -> 1234.56
 * - "invalid" -> 0 (default)
 * - null -> 0 (default)
 *
 * @param defaultValue Value to return if parsing fails (defaults to ZERO)
 * @return Parsed BigDecimal or default value
 */
fun String?.toBigDecimalSafe(defaultValue: BigDecimal = BigDecimal.ZERO): BigDecimal {
    return try {
        // Commas become dots before parsing, so "1234,56" gives 1234.56, but "1,234.56" becomes
        // "1.234.56", fails, and returns defaultValue, as do null and "".
        this?.replace(',', '.')?.toBigDecimal() ?: defaultValue
    } catch (e: NumberFormatException) {
        defaultValue
    }
}

// endregion

// region Throwable Extensions

/**
 * Determines if this throwable represents a connection timeout.
 *
 * Detected exception types:
 * - SocketTimeoutException
 * - ConnectException
 * - SocketException with "timeout" in message
 *
 * @return True if the exception is timeout-related
 */
fun Throwable.isConnectionTimeout(): Boolean {
    // Any ConnectException counts as a timeout. A plain SocketException counts only when its
    // message contains "timeout" in any letter case.
    return this is SocketTimeoutException ||
            this is ConnectException ||
            (this is SocketException && this.message?.contains("timeout", ignoreCase = true) == true)
}

// endregion

// region Long Extensions

/**
 * Formats response time in milliseconds to a readable string.
 *
 * Example: 142 -> "142ms"
 *
 * @return Formatted string like "142ms"
 */
fun Long.formatResponseTime(): String {
    return "${this}ms"
}

// endregion
