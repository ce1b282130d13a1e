package com.lanvitec.pricechecker.data.settings

import kotlinx.serialization.Serializable

/**
 * Password that staff enter to exit the app; Back opens its dialog.
 */
@Serializable
data class SecuritySettings(
    val unlockPassword: String = "15290",
)
