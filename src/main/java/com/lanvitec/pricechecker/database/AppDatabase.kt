/*
 * Declares the Room database over the product cache and the log table. The first getDatabase call
 * builds one process-wide instance, every later call returns that same instance, and the DAOs come
 * from it.
 */
package com.lanvitec.pricechecker.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.lanvitec.pricechecker.core.AppDefaults
import com.lanvitec.pricechecker.data.CachedProduct
import com.lanvitec.pricechecker.database.converters.BigDecimalConverter

/**
 * Room database with the product cache and the log table. The implementation is
 * AppDatabase_Impl, which Room finds by name.
 */
@Database(entities = [CachedProduct::class, LogEntry::class], version = 1, exportSchema = false)
@TypeConverters(BigDecimalConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun productCacheDao(): ProductCacheDao

    abstract fun logDao(): LogDao

    companion object {
        /**
         * Volatile, so a thread that skips the lock still sees a fully built instance.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // Checked again inside the lock, so two threads that pass the first check together
            // build only one database.
            return INSTANCE ?: synchronized(this) {
                // applicationContext keeps the singleton from holding on to an Activity.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    AppDefaults.DATABASE_NAME
                ).build().also { INSTANCE = it }
            }
        }
    }
}
