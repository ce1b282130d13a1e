/*
 * Sync schedule choices, each carrying its period in minutes, resolvable from a stored name.
 */
package com.lanvitec.pricechecker.data.types

enum class SyncInterval(val durationMinutes: Long) {
    /**
     * NEVER is the only entry with zero minutes.
     */
    NEVER(0),
    EVERY_15_MINUTES(15),
    EVERY_30_MINUTES(30),
    EVERY_1_HOUR(60),
    EVERY_12_HOURS(720),
    EVERY_1_DAY(1440);

    companion object {
        fun fromName(name: String?): SyncInterval {
            // Null or unknown names default to EVERY_12_HOURS, which is 720 minutes.
            return entries.find { it.name.equals(name, ignoreCase = true) } ?: EVERY_12_HOURS
        }
    }
}
