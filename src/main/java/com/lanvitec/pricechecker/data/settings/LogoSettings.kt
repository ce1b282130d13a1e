/*
 * Serializable logo settings, disabled with size 250 when the input omits them.
 */
package com.lanvitec.pricechecker.data.settings

import kotlinx.serialization.Serializable

@Serializable
data class LogoSettings(
    val enabled: Boolean = false,
    val size: Float = 250f,
    val uri: String = ""
)
