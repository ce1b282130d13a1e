package com.lanvitec.pricechecker.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stored log line. The level is stored by its name.
 */
@Entity(tableName = "log_entries")
data class LogEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long = System.currentTimeMillis(),
    val level: LogLevel,
    val tag: String,
    val message: String
)
