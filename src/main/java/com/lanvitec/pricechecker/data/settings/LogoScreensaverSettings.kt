/*
 * Bundles logo and screensaver settings into one serializable value, each defaulting when missing.
 */
package com.lanvitec.pricechecker.data.settings

import kotlinx.serialization.Serializable

@Serializable
data class LogoScreensaverSettings(
    val logo: LogoSettings = LogoSettings(),
    val screensaver: ScreensaverSettings = ScreensaverSettings()
)
