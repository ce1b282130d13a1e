/*
 * Holds the two serializable label styles shown on the welcome screen, each defaulting to its own
 * text, size and LabelColor.
 */
package com.lanvitec.pricechecker.data.settings

import com.lanvitec.pricechecker.data.types.LabelColor
import kotlinx.serialization.Serializable

@Serializable
data class WelcomeScreenSettings(
    val line1: LabelStyle = LabelStyle(text = "Καλωσορίσατε!", size = 100f, color = LabelColor.Cyan),
    val line2: LabelStyle = LabelStyle(text = "Περάστε το Προϊόν", size = 140f, color = LabelColor.Blue)
)
