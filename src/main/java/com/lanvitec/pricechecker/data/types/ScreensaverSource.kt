/*
 * Names where screensaver content comes from and resolves a stored name case-insensitively.
 */
package com.lanvitec.pricechecker.data.types

enum class ScreensaverSource {
    LOCAL_FOLDER,
    NETWORK_SHARE;

    companion object {
        fun fromName(name: String?): ScreensaverSource {
            // Null or unknown names default to LOCAL_FOLDER.
            return entries.find { it.name.equals(name, ignoreCase = true) } ?: LOCAL_FOLDER
        }
    }
}
