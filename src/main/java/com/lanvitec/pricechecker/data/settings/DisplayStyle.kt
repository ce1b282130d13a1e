/*
 * Holds a serializable size and color pair; neither field has a default, so decoding needs both.
 */
package com.lanvitec.pricechecker.data.settings

import com.lanvitec.pricechecker.data.types.LabelColor
import kotlinx.serialization.Serializable

@Serializable
data class DisplayStyle(
    val size: Float,
    val color: LabelColor,
)
