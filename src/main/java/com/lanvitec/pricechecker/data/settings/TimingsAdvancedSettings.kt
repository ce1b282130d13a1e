/*
 * Bundles timing, caching and security settings into one serializable value whose missing fields
 * decode to their defaults.
 */
package com.lanvitec.pricechecker.data.settings

import kotlinx.serialization.Serializable

@Serializable
data class TimingsAdvancedSettings(
    val timings: TimingSettings = TimingSettings(),
    val caching: CacheSettings = CacheSettings(),
    val security: SecuritySettings = SecuritySettings()
)
