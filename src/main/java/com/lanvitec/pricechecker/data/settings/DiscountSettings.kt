/*
 * Serializable texts and display styles for marking discounted items; every property has a
 * default, so missing stored fields fall back when decoded.
 */
package com.lanvitec.pricechecker.data.settings

import com.lanvitec.pricechecker.data.types.LabelColor
import kotlinx.serialization.Serializable

@Serializable
data class DiscountSettings (
    val suffixText: String = " - ΠΡΟΣΦΟΡΑ!",
    val suffixStyle: DisplayStyle = DisplayStyle(100f, LabelColor.Red),
    val fromText: String = "Από ",
    val toText: String = " ΜΟΝΟ: ",
    val priceLineStyle: DisplayStyle = DisplayStyle(70f, LabelColor.Blue)
)
