/*
 * Room interface for the log table: insert an entry, read the newest ones and prune by age.
 */
package com.lanvitec.pricechecker.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.lanvitec.pricechecker.core.AppDefaults

@Dao
interface LogDao {
    @Insert
    suspend fun insert(entry: LogEntry)

    /**
     * Newest first, at most [limit] entries.
     */
    @Query("SELECT * FROM log_entries ORDER BY timestamp DESC, id DESC LIMIT :limit")
    suspend fun getRecentLogs(limit: Int = AppDefaults.LOG_LIMIT): List<LogEntry>

    /**
     * Strictly older: an entry whose timestamp equals cutoff is kept.
     */
    @Query("DELETE FROM log_entries WHERE timestamp < :cutoff")
    suspend fun deleteOlderThan(cutoff: Long)
}
