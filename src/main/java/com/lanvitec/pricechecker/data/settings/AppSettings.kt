package com.lanvitec.pricechecker.data.settings

import kotlinx.serialization.Serializable

/**
 * Root of the settings tree that is stored as one JSON string. Every section has a default, so
 * stored data missing a section still decodes.
 */
@Serializable
data class AppSettings(
    val connection: ConnectionSettings = ConnectionSettings(),
    val display: DisplaySettings = DisplaySettings(),
    val logoAndScreensaver: LogoScreensaverSettings = LogoScreensaverSettings(),
    val timingsAndAdvanced: TimingsAdvancedSettings = TimingsAdvancedSettings()
)
