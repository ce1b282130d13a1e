/*
 * Lists supported barcode kinds and resolves a stored name to one.
 */
package com.lanvitec.pricechecker.data.types

enum class BarcodeType {
    EAN8, EAN13, UPCA, UPCE, ITF, CODE39_32, CODABAR, CODE128, EAN128, NO_PREFIX;

    companion object {
        fun fromString(type: String?): BarcodeType {
            // Matching ignores case; null or unknown names fall back to EAN13, so this never
            // returns null.
            return entries.find { it.name.equals(type, ignoreCase = true) } ?: EAN13
        }
    }
}
