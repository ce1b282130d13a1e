package com.lanvitec.pricechecker.data.settings

import com.lanvitec.pricechecker.data.types.SyncInterval
import kotlinx.serialization.Serializable

/**
 * Timing and interval settings.
 */
@Serializable
data class TimingSettings(
    /** Time of inactivity before showing screensaver */
    val idleTimeMinutes: Int = 1,
    
    /** Duration to show each screensaver image */
    val screensaverImageDurationSeconds: Int = 30,
    
    /** Duration to show product info */
    val productDisplayDurationSeconds: Int = 8,
    
    /** TCP connection timeout */
    val tcpTimeoutMs: Int = 5000,
    
    /** HTTP request timeout */
    val httpTimeoutMs: Int = 8000,
    
    /** SQL query timeout */
    val sqlTimeoutSeconds: Int = 30,
    
    /** Sync interval */
    val syncInterval: SyncInterval = SyncInterval.NEVER
)
