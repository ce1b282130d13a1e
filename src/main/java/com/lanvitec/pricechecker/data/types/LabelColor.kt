/*
 * Fixed palette of label colors, each holding an ARGB hex string that converts to a Compose Color
 * and can be looked up again from hex.
 */
package com.lanvitec.pricechecker.data.types

import androidx.compose.ui.graphics.Color

enum class LabelColor(val hex: String) {
    Black("#FF000000"),
    White("#FFFFFFFF"),
    Red("#FFD32F2F"),
    Green("#FF388E3C"),
    Blue("#FF1976D2"),
    Yellow("#FFFBC02D"),
    Pink("#FFC2185B"),
    Cyan("#FF0097A7");

    /**
     * The getter parses the hex string again on every access.
     */
    val asComposeColor: Color get() = Color(android.graphics.Color.parseColor(hex))

    companion object {
        fun fromHex(hex: String?): LabelColor {
            // Comparison ignores case, so "#ff1976d2" gives Blue; null or unlisted hex falls back
            // to Black.
            return entries.find { it.hex.equals(hex, ignoreCase = true) } ?: Black
        }
    }
}
