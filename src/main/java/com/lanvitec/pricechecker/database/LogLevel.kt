/*
 * Log severities; rows store the name, so renaming one breaks reading.
 */
package com.lanvitec.pricechecker.database

enum class LogLevel { DEBUG, INFO, ERROR }
