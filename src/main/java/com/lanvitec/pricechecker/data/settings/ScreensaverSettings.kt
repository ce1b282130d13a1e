package com.lanvitec.pricechecker.data.settings

import com.lanvitec.pricechecker.data.types.ScreensaverSource
import kotlinx.serialization.Serializable

/**
 * Screensaver settings.
 */
@Serializable
data class ScreensaverSettings(
    val enabled: Boolean = false,
    val source: ScreensaverSource = ScreensaverSource.LOCAL_FOLDER,
    val networkShare: NetworkShareSettings = NetworkShareSettings(),
)
