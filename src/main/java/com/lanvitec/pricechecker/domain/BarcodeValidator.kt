package com.lanvitec.pricechecker.domain

import com.lanvitec.pricechecker.core.AppDefaults

/**
 * Validates scanned barcode strings.
 * Rules:
 * - Must not be empty or blank
 * - Must be at least 6 characters long
 * - Must contain only alphanumeric characters
 */
object BarcodeValidator {

    /**
     * Validates a barcode string against the rules above.
     *
     * @param barcode The barcode string to validate
     * @return BarcodeValidationResult indicating validity and reason if invalid
     */
    fun validate(barcode: String): BarcodeValidationResult {
        // Blank is checked first so that whitespace-only input reports Empty, not TooShort.
        if (barcode.isBlank()) {
            return BarcodeValidationResult.Empty
        }

        // Length counts UTF-16 chars. The minimum here must stay equal to the requiredLength
        // reported below.
        if (barcode.length < AppDefaults.MIN_BARCODE_LENGTH) {
            return BarcodeValidationResult.TooShort(
                actualLength = barcode.length,
                requiredLength = AppDefaults.MIN_BARCODE_LENGTH
            )
        }

        // Only letters and digits are allowed
        val invalidChars = barcode.filter { !it.isLetterOrDigit() }
        // isLetterOrDigit follows Unicode, so non-ASCII letters and digits also pass.
        if (invalidChars.isNotEmpty()) {
            return BarcodeValidationResult.InvalidCharacters(barcode)
        }

        return BarcodeValidationResult.Valid(barcode)
    }
}
