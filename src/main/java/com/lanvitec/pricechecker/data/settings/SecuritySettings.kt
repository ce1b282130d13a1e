package com.lanvitec.pricechecker.data.settings

import kotlinx.serialization.Serializable

/**
 * Kód pro odemčení obsluhy v nastavení.
 */
@Serializable
data class SecuritySettings(
    val unlockPassword: String = "15290",
)
