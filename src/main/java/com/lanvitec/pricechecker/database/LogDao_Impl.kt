/*
 * Room implementation of LogDao over raw SQLite statements. Writes run through performSuspending
 * inside a transaction, and the read runs read-only outside one. Each query's statement is
 * prepared per call and closed in finally. Rows are mapped back to LogEntry by column name, with
 * the level parsed through LogLevel.valueOf.
 */
package com.lanvitec.pricechecker.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Written by hand in the shape Room 2.7's compiler generates for LogDao. The level is stored by
 * its enum name.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class LogDao_Impl(
  __db: RoomDatabase,
) : LogDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfLogEntry: EntityInsertAdapter<LogEntry>
  init {
    this.__db = __db
    this.__insertAdapterOfLogEntry = object : EntityInsertAdapter<LogEntry>() {
      // nullif(?, 0) turns the default id 0 into NULL, so SQLite assigns the next id; a nonzero id
      // that already exists aborts the insert with a constraint error.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `log_entries` (`id`,`timestamp`,`level`,`tag`,`message`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LogEntry) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.timestamp)
        statement.bindText(3, entity.level.name)
        statement.bindText(4, entity.tag)
        statement.bindText(5, entity.message)
      }
    }
  }

  public override suspend fun insert(entry: LogEntry) {
    // The flags mean not read-only and inside a transaction.
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfLogEntry.insert(_connection, entry)
    }
  }

  public override suspend fun getRecentLogs(limit: Int): List<LogEntry> {
    val _sql: String = "SELECT * FROM log_entries ORDER BY timestamp DESC, id DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bound as the single ? after LIMIT; in SQLite a negative limit means no limit at all.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _result: MutableList<LogEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: LogEntry
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpTimestamp: Long = _stmt.getLong(_columnIndexOfTimestamp)
          // valueOf throws for a name that matches no LogLevel constant, which fails the whole
          // read.
          val _tmpLevel: LogLevel = LogLevel.valueOf(_stmt.getText(_columnIndexOfLevel))
          val _tmpTag: String = _stmt.getText(_columnIndexOfTag)
          val _tmpMessage: String = _stmt.getText(_columnIndexOfMessage)
          _item = LogEntry(_tmpId, _tmpTimestamp, _tmpLevel, _tmpTag, _tmpMessage)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOlderThan(cutoff: Long) {
    val _sql: String = "DELETE FROM log_entries WHERE timestamp < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cutoff)
        // A single step runs the DELETE; there are no rows to read back.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty, because no column of LogEntry needs a type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
