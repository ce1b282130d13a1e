/*
 * Serializable cache options whose defaults are disabled, 2000 maxEntries and 60 ttlMinutes.
 */
package com.lanvitec.pricechecker.data.settings

import kotlinx.serialization.Serializable

@Serializable
data class CacheSettings(
    val enabled: Boolean = false,
    val maxEntries: Int = 2000,
    val ttlMinutes: Int = 60,
)
