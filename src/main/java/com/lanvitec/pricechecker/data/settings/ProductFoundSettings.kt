/*
 * Serializable styles for a found product: name and final price each default to a DisplayStyle
 * with a LabelColor, and discount defaults to DiscountSettings().
 */
package com.lanvitec.pricechecker.data.settings

import com.lanvitec.pricechecker.data.types.LabelColor
import kotlinx.serialization.Serializable

@Serializable
data class ProductFoundSettings(
    val productName: DisplayStyle = DisplayStyle(100f, LabelColor.Cyan),
    val finalPrice: DisplayStyle = DisplayStyle(140f, LabelColor.Green),
    val discount: DiscountSettings = DiscountSettings()
)
