/*
 * Holds two serializable label styles whose defaults give Greek text, the first in red with 100f
 * and the second in black with 50f.
 */
package com.lanvitec.pricechecker.data.settings

import com.lanvitec.pricechecker.data.types.LabelColor
import kotlinx.serialization.Serializable

@Serializable
data class UnknownProductSettings(
    val line1: LabelStyle = LabelStyle("Το Προϊόν δε Βρέθηκε!", 100f, LabelColor.Red),
    val line2: LabelStyle = LabelStyle("Παρακαλώ ζητήστε βοήθεια από υπάλληλο.", 50f, LabelColor.Black)
)
