package com.lanvitec.pricechecker.data.settings

import kotlinx.serialization.Serializable

/**
 * Network address of the Pylon system: `ip` and TCP `port`.
 */
@Serializable
data class PylonSettings(
    val ip: String = "192.168.0.100",
    val port: Int = 9100,
)
