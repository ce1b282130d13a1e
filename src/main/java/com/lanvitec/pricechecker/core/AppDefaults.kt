package com.lanvitec.pricechecker.core

/**
 * Constant holder; the two list values are built once, when the object is first accessed.
 */
object AppDefaults {
    // Allowed device models (RK3566/RK3568 board naming).
    val ALLOWED_DEVICE_MODELS = listOf(
        "rk3566_r",
        "rk3568_r"
    )

    // Authorized (vendorId, productId) pairs for the scanner.
    val ALLOWED_USB_COMBINATIONS = listOf(
        Pair(7851, 7458),
        Pair(7851, 3),
        Pair(8746, 1)
    )

    // Broadcast actions
    const val ACTION_CLOSE_APP = "com.lanvitec.pricechecker.CLOSE_APP"
    /**
     * Action strings are prefixed with the app package so they cannot collide with other apps'
     * broadcast actions.
     */
    const val ACTION_RESTART_APP = "com.lanvitec.pricechecker.RESTART_APP"

    // Barcode validation
    const val MIN_BARCODE_LENGTH = 6

    // Debounce delay in milliseconds for barcode scanning
    const val DEBOUNCE_DELAY_MS = 100L

    // Security settings
    const val EXIT_PASSWORD = "<EXIT_PASSWORD>"

    // Web settings server defaults
    const val WEB_SERVER_PORT = 8080
    const val WEB_USERNAME = "admin"
    const val WEB_PASSWORD = "<WEB_PASSWORD>"

    // Log buffer defaults
    const val LOG_LIMIT = 500

    // Loading state timeout buffer
    const val LOADING_STATE_TIMEOUT_BUFFER_MS = 1000L

    // TCP constants
    const val TCP_BUFFER_SIZE = 4096

    // Database names
    const val DATABASE_NAME = "price_checker_database"
    /**
     * Kept apart from DATABASE_NAME so log entries are stored in their own database file.
     */
    const val LOG_DATABASE_NAME = "price-checker-log.db"

    // Log cleanup - number of days to keep old log files
    const val CLEANUP_OLD_LOGS_DAYS = 7L

    // App restart delay in milliseconds
    const val APP_RESTART_DELAY_MS = 2000L

    // PendingIntent request code for app restart
    const val APP_RESTART_PENDING_INTENT_ID = 12345
}
