/*
 * Room database for the favorite and history tables. One lazily built, process-wide instance hands
 * out both DAOs.
 */
package com.talvetro.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [FavoriteEntity::class, HistoryEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class TalvetroDatabase : RoomDatabase() {
    abstract fun favorites(): FavoriteDao
    abstract fun history(): HistoryDao

    companion object {
        @Volatile private var instance: TalvetroDatabase? = null

        fun get(context: Context): TalvetroDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    TalvetroDatabase::class.java,
                    "talvetro.db",
                ).build().also { instance = it }
            }
    }
}
