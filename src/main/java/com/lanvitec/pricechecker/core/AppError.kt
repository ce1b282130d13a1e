/*
 * Defines a sealed exception hierarchy in which each subtype pairs a technical message with a
 * separate text meant for users, and the companion converts any throwable into one of these
 * subtypes.
 */
package com.lanvitec.pricechecker.core

import java.net.SocketException
import java.sql.SQLException

/**
 * Typed application errors.
 */
sealed class AppError : Exception() {
    /**
     * Each subtype supplies a fixed default for this, except ValidationError, which reuses its own
     * message.
     */
    abstract val userMessage: String

    /**
     * Hardware validation errors (USB, device compatibility)
     */
    data class HardwareError(
        override val message: String,
        override val userMessage: String = "Hardware validation failed",
    ) : AppError()

    /**
     * Configuration errors (missing or invalid settings)
     */
    data class ConfigurationError(
        override val message: String,
        override val userMessage: String = "Configuration error",
    ) : AppError()

    /**
     * Database operation errors
     */
    data class DatabaseError(
        override val message: String,
        override val userMessage: String = "Database error occurred",
    ) : AppError()

    /**
     * Input validation errors
     */
    data class ValidationError(
        override val message: String,
        override val userMessage: String = message,
    ) : AppError()

    /**
     * Network/communication errors
     */
    data class NetworkError(
        override val message: String,
        override val userMessage: String = "Network connection failed",
    ) : AppError()

    companion object {
        /**
         * Converts a generic Throwable to a typed AppError
         */
        fun fromThrowable(throwable: Throwable): AppError {
            // An existing AppError passes through unchanged, and a null message is replaced by
            // fixed text; any other throwable becomes a NetworkError, so
            // IllegalArgumentException("bad") yields NetworkError("bad") with userMessage "Network
            // connection failed".
            return when (throwable) {
                is AppError -> throwable
                is SocketException -> NetworkError(throwable.message ?: "Socket error")
                is SQLException -> DatabaseError(throwable.message ?: "Database error")
                else -> NetworkError(throwable.message ?: "Unknown error")
            }
        }
    }
}
