package com.lanvitec.pricechecker.core

import com.lanvitec.pricechecker.database.LogManager

/**
 * Extension functions for Result to simplify error handling and logging
 */

/**
 * Logs error details if the Result is a failure.
 * Returns the Result unchanged for chaining.
 *
 * @param tag The log tag to use
 * @param message Optional message to prepend to the error log
 */
fun <T> Result<T>.logError(tag: String, message: String = "Operation failed"): Result<T> {
    if (isFailure) {
        val error = exceptionOrNull()
        // On failure the exception is never null, but its message can be, which logs as "...:
        // null".
        LogManager.error(tag, "$message: ${error?.message}")
    }
    return this
}

/**
 * Logs info if the Result is a success.
 * Returns the Result unchanged for chaining.
 *
 * @param tag The log tag to use
 * @param message The message to log on success
 */
fun <T> Result<T>.logSuccess(tag: String, message: String = "Operation succeeded"): Result<T> {
    if (isSuccess) {
        LogManager.info(tag, message)
    }
    return this
}

/**
 * Provides a fallback value if the Result is a failure.
 * Logs the error before returning the fallback.
 *
 * @param tag The log tag to use
 * @param fallback Produces the value to return on failure
 * @param errorMessage Optional message to log on failure
 */
fun <T> Result<T>.onFailureWithFallback(tag: String, fallback: () -> T, errorMessage: String = "Using fallback"): T {
    return if (isFailure) {
        val e = exceptionOrNull()
        LogManager.error(tag, "$errorMessage: ${e?.message}")
        // The fallback runs only on failure, so any costly default is never built on success.
        fallback()
    } else {
        // Cannot throw here, because this branch is reached only on success.
        getOrThrow()
    }
}

/**
 * Maps a failure to a different exception.
 *
 * @param transform Function to transform the exception
 */
fun <T> Result<T>.mapError(transform: (Throwable) -> Throwable): Result<T> {
    return if (isFailure) {
        // The non-null assertion cannot fail, since isFailure guarantees an exception. Any
        // exception thrown by transform propagates out of mapError.
        val e = exceptionOrNull()!!
        Result.failure(transform(e))
    } else {
        this
    }
}
