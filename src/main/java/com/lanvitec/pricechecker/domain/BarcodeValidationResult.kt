/*
 * Models each outcome of checking a barcode as one case of a sealed type, with helpers that turn
 * any outcome into a pass flag, the accepted text or a message.
 */
package com.lanvitec.pricechecker.domain

/**
 * Result of barcode validation indicating whether the barcode is valid
 * or outlining why it is invalid.
 */
sealed class BarcodeValidationResult {
    data class Valid(val barcode: String) : BarcodeValidationResult()
    data class TooShort(val actualLength: Int, val requiredLength: Int) : BarcodeValidationResult()
    data class InvalidCharacters(val barcode: String) : BarcodeValidationResult()
    object Empty : BarcodeValidationResult()

    fun isValid(): Boolean = this is Valid

    fun getValidBarcode(): String? = (this as? Valid)?.barcode

    /**
     * Because the class is sealed, this when needs no else branch, and only Valid yields null.
     */
    fun getErrorMessage(): String? = when (this) {
        is Valid -> null
        is TooShort -> "Barcode too short: $actualLength chars (minimum $requiredLength)"
        is InvalidCharacters -> "Barcode contains invalid characters: $barcode"
        is Empty -> "Barcode cannot be empty"
    }
}
