/*
 * Concrete Room database behind AppDatabase. When Room opens the file it calls createOpenDelegate.
 * A new file gets both tables from createAllTables, while an existing one is checked column by
 * column in onValidateSchema, and a mismatch stops the open with an expected/found message. The
 * invalidation tracker watches the same two tables. Each DAO is made once, on its first request,
 * and then shared.
 */
package com.lanvitec.pricechecker.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Written by hand in the shape Room 2.7's compiler generates, since the build runs no annotation
 * processor. The CREATE statements and the validation below must match CachedProduct and LogEntry.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Lazy, so each DAO is built once on first use and every later call gets the same instance.
   */
  private val _productCacheDao: Lazy<ProductCacheDao> = lazy {
    ProductCacheDao_Impl(this)
  }

  private val _logDao: Lazy<LogDao> = lazy {
    LogDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 must equal the @Database version, and the same identity hash is given for both
    // hash arguments.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column names, types and NOT NULL flags here must agree with the expected TableInfo in
        // onValidateSchema, or a database created by this code fails its own validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `product_cache` (`barcode` TEXT NOT NULL, `productName` TEXT NOT NULL, `finalPrice` TEXT NOT NULL, `initialPrice` TEXT NOT NULL, `lastUpdatedTimestamp` INTEGER NOT NULL, PRIMARY KEY(`barcode`))")
        // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows, so id DESC still orders
        // entries with equal timestamps by insertion.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `log_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `level` TEXT NOT NULL, `tag` TEXT NOT NULL, `message` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Stores the identity hash that Room checks against IDENTITY_HASH on later opens.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `product_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `log_entries`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on every open, so observers of the two tables are notified of
        // writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration step; the schema has no FTS tables, so it has nothing to drop.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsProductCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, type affinity, not-null, position in the primary key (1 for the key,
        // 0 otherwise), default value and origin.
        _columnsProductCache.put("barcode", TableInfo.Column("barcode", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductCache.put("productName", TableInfo.Column("productName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductCache.put("finalPrice", TableInfo.Column("finalPrice", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductCache.put("initialPrice", TableInfo.Column("initialPrice", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductCache.put("lastUpdatedTimestamp", TableInfo.Column("lastUpdatedTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The two empty sets expect no foreign keys and no indices.
        val _infoProductCache: TableInfo = TableInfo("product_cache", _columnsProductCache, mutableSetOf(), mutableSetOf())
        val _existingProductCache: TableInfo = read(connection, "product_cache")
        // read() loads the table as it exists in the file. Any difference, such as a missing
        // column or a changed type, fails the open with both descriptions in the message.
        if (!_infoProductCache.equals(_existingProductCache)) {
          return RoomOpenDelegate.ValidationResult(false, """product_cache(com.lanvitec.pricechecker.data.CachedProduct).
              | Expected:
              |""".trimMargin() + _infoProductCache + """
              |
              | Found:
              |""".trimMargin() + _existingProductCache)
        }
        // Same check for log_entries; it runs only after product_cache has passed.
        val _columnsLogEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLogEntries.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogEntries.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogEntries.put("level", TableInfo.Column("level", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogEntries.put("tag", TableInfo.Column("tag", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogEntries.put("message", TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _infoLogEntries: TableInfo = TableInfo("log_entries", _columnsLogEntries, mutableSetOf(), mutableSetOf())
        val _existingLogEntries: TableInfo = read(connection, "log_entries")
        if (!_infoLogEntries.equals(_existingLogEntries)) {
          return RoomOpenDelegate.ValidationResult(false, """log_entries(com.lanvitec.pricechecker.database.LogEntry).
              | Expected:
              |""".trimMargin() + _infoLogEntries + """
              |
              | Found:
              |""".trimMargin() + _existingLogEntries)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // No shadow tables or views, so only these two tables are tracked for changes.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "product_cache", "log_entries")
  }

  public override fun clearAllTables() {
    // false means there are no foreign keys, so clearing needs no constraint handling.
    super.performClear(false, "product_cache", "log_entries")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Maps each DAO to the converter classes it requires; LogDao_Impl reports none.
    _typeConvertersMap.put(ProductCacheDao::class, ProductCacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LogDao::class, LogDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto migrations are declared, so this set and the list below are both empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun productCacheDao(): ProductCacheDao = _productCacheDao.value

  public override fun logDao(): LogDao = _logDao.value

  private companion object {
    /**
     * Must match the hash stored in an existing file's room_master_table; a different value makes
     * Room refuse to open that file.
     */
    const val IDENTITY_HASH: String = "5b2f0c1e9a7d4e3f8c6b1a2d3e4f5a6b"
  }
}
