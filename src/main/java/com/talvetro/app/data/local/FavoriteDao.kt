/*
 * Room access to the favorite table: Flow queries re-emit on each change, giving the list newest
 * first and a per-cid flag, while suspend calls check, save and remove one row.
 */
package com.talvetro.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDao {
    @Query("SELECT * FROM favorite ORDER BY favoritedAt DESC")
    fun observeAll(): Flow<List<FavoriteEntity>>

    @Query("SELECT EXISTS(SELECT 1 FROM favorite WHERE cid = :cid)")
    fun observeExists(cid: Long): Flow<Boolean>

    @Query("SELECT EXISTS(SELECT 1 FROM favorite WHERE cid = :cid)")
    suspend fun exists(cid: Long): Boolean

    /**
     * REPLACE makes saving an existing cid overwrite its row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: FavoriteEntity)

    @Query("DELETE FROM favorite WHERE cid = :cid")
    suspend fun delete(cid: Long)
}
