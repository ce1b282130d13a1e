/*
 * Unit tests that pin down barcode validation, lenient number parsing, which exceptions count as
 * timeouts, how throwables map to AppError and how the Result helpers fall back. Each test runs
 * its assertions in order and stops at the first failure.
 */
package com.lanvitec.pricechecker

import com.lanvitec.pricechecker.core.AppError
import com.lanvitec.pricechecker.core.mapError
import com.lanvitec.pricechecker.core.onFailureWithFallback
import com.lanvitec.pricechecker.domain.BarcodeValidationResult
import com.lanvitec.pricechecker.domain.BarcodeValidator
import com.lanvitec.pricechecker.utils.isConnectionTimeout
import com.lanvitec.pricechecker.utils.toBigDecimalSafe
import java.math.BigDecimal
import java.net.ConnectException
import java.net.SocketException
import java.sql.SQLException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class HelpersTest {
    @Test
    fun barcodeValidatorRules() {
        // Whitespace-only input counts as empty, not as too short.
        assertEquals(BarcodeValidationResult.Empty, BarcodeValidator.validate("   "))
        // A 5-digit code gives TooShort(5, 6), and a dash gives InvalidCharacters carrying the
        // input.
        assertEquals(BarcodeValidationResult.TooShort(5, 6), BarcodeValidator.validate("12345"))
        assertEquals(BarcodeValidationResult.InvalidCharacters("12345-6"), BarcodeValidator.validate("12345-6"))
        assertEquals("5201234567890", BarcodeValidator.validate("5201234567890").getValidBarcode())
    }

    @Test
    fun numberAndErrorHelpers() {
        // A comma is read as the decimal separator: "1234,56" gives 1234.56.
        assertEquals(BigDecimal("1234.56"), "1234,56".toBigDecimalSafe())
        // "1,234.56" does not parse, so the given default ONE comes back; with null, the default
        // is ZERO.
        assertEquals(BigDecimal.ONE, "1,234.56".toBigDecimalSafe(BigDecimal.ONE))
        assertEquals(BigDecimal.ZERO, null.toBigDecimalSafe())

        assertTrue(ConnectException().isConnectionTimeout())
        // The timeout match ignores case: "Read TIMEOUT" passes and "reset" does not, while a
        // ConnectException counts with no message at all.
        assertTrue(SocketException("Read TIMEOUT").isConnectionTimeout())
        assertFalse(SocketException("reset").isConnectionTimeout())

        val typed = AppError.ValidationError("bad")
        // An AppError is returned as the same instance, not wrapped.
        assertSame(typed, AppError.fromThrowable(typed))
        assertTrue(AppError.fromThrowable(SQLException("x")) is AppError.DatabaseError)
        // A RuntimeException with no message maps to NetworkError("Unknown error").
        assertEquals(AppError.NetworkError("Unknown error"), AppError.fromThrowable(RuntimeException()))

        val failed = Result.failure<Int>(SocketException("down"))
        assertTrue(failed.mapError { AppError.fromThrowable(it) }.exceptionOrNull() is AppError.NetworkError)
        // The fallback value replaces only a failure; a success keeps its own value.
        assertEquals(7, failed.onFailureWithFallback("Test", { 7 }))
        assertEquals(3, Result.success(3).onFailureWithFallback("Test", { 7 }))
    }
}
