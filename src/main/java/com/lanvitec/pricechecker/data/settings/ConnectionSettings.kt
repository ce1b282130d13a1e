/*
 * Stores the chosen connection type plus a settings object for each backend, each with its own
 * defaults, in a form kotlinx.serialization can encode and decode.
 */
package com.lanvitec.pricechecker.data.settings

import com.lanvitec.pricechecker.data.types.ConnectionType
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding input that lacks a key fills in that value instead of
 * failing.
 */
@Serializable
data class ConnectionSettings(
    val type: ConnectionType = ConnectionType.CSA_FARMAKON,
    val iqomRetailStudio: IqomRetailStudioSettings = IqomRetailStudioSettings(),
    val sql: SqlSettings = SqlSettings(),
    val csaFarmakon: CsaFarmakonSettings = CsaFarmakonSettings(),
    val lavinet: LavinetSettings = LavinetSettings(),
    val pylon: PylonSettings = PylonSettings()
)
