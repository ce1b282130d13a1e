/*
 * Serializable label text with font size and color; with no defaults, decoding needs all three
 * fields.
 */
package com.lanvitec.pricechecker.data.settings

import com.lanvitec.pricechecker.data.types.LabelColor
import kotlinx.serialization.Serializable

@Serializable
data class LabelStyle(
    val text: String,
    val size: Float,      // Font size
    val color: LabelColor // Font color
)
