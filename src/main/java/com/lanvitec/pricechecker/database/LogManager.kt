/*
 * Keeps one process-wide Room log database and writes entries to it from a background IO coroutine
 * scope. initialize must run first: until then info, error and debug drop their messages and
 * getLogs returns an empty list. Initialization also starts a background delete of entries older
 * than the configured number of days, and that job logs its own result through the same path.
 */
package com.lanvitec.pricechecker.database

import android.content.Context
import androidx.room.Room
import com.lanvitec.pricechecker.core.AppDefaults
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object LogManager {
    private var db: AppDatabase? = null
    /**
     * SupervisorJob keeps one failed insert or cleanup from cancelling the scope, so later
     * launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Initializes the database connection for the LogManager.
     * Calls after the first one do nothing.
     */
    fun initialize(context: Context) {
        if (db != null) return
        db = Room.databaseBuilder(
            context.applicationContext,
            AppDatabase::class.java,
            AppDefaults.LOG_DATABASE_NAME
        ).build()

        // Remove logs older than 7 days
        cleanupOldLogs()
    }

    fun info(tag: String, message: String) {
        log(LogLevel.INFO, tag, message)
    }

    fun error(tag: String, message: String) {
        log(LogLevel.ERROR, tag, message)
    }

    fun debug(tag: String, message: String) {
        log(LogLevel.DEBUG, tag, message)
    }

    private fun log(level: LogLevel, tag: String, message: String) {
        // Messages sent before initialize are discarded, not queued for later.
        if (db == null) return

        // The insert runs asynchronously, so the caller returns before the row is written and an
        // immediate getLogs may not include it.
        scope.launch {
            db!!.logDao().insert(LogEntry(level = level, tag = tag, message = message))
        }
    }

    suspend fun getLogs(): List<LogEntry> {
        // Before initialize, db is null and the elvis yields an empty list.
        return db?.logDao()?.getRecentLogs() ?: emptyList()
    }

    private fun cleanupOldLogs() {
        scope.launch {
            // For example, with CLEANUP_OLD_LOGS_DAYS at 7 the cutoff is now minus 604,800,000 ms,
            // and rows stamped before that are deleted.
            val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(AppDefaults.CLEANUP_OLD_LOGS_DAYS)
            db!!.logDao().deleteOlderThan(cutoff)
            info("LogManager", "Cleaned up logs older than ${AppDefaults.CLEANUP_OLD_LOGS_DAYS} days.")
        }
    }
}
