/*
 * Serializable host IP and port; decoding fills an absent field from its default shown here.
 */
package com.lanvitec.pricechecker.data.settings

import kotlinx.serialization.Serializable

@Serializable
data class LavinetSettings(
    val ip           : String  = "192.168.0.100", // IP address
    val port         : Int     = 9100,            // Port
)
