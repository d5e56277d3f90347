/*
 * Keeps one history row per cid. observeRecent streams at most limit rows, newest first. trim
 * deletes every row outside the newest keep.
 */
package com.talvetro.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface HistoryDao {
    @Query("SELECT * FROM history ORDER BY viewedAt DESC LIMIT :limit")
    fun observeRecent(limit: Int = 500): Flow<List<HistoryEntity>>

    /**
     * REPLACE overwrites a re-viewed cid, so its new viewedAt moves it to the top.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: HistoryEntity)

    @Query("DELETE FROM history")
    suspend fun clear()

    /** 只保留最近 [keep] 条。 */
    @Query("DELETE FROM history WHERE cid NOT IN (SELECT cid FROM history ORDER BY viewedAt DESC LIMIT :keep)")
    suspend fun trim(keep: Int = 500)
}
