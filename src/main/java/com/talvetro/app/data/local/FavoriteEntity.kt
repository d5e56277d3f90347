package com.talvetro.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 本地收藏：以 cid 为键，缓存展示所需字段。 */
@Entity(tableName = "favorite")
data class FavoriteEntity(
    @PrimaryKey val cid: Long,
    val title: String,
    val coverThumb: String,
    val coverOrigin: String,
    val state: String,
    val imageCount: Int,
    val tagsCsv: String,
    val favoritedAt: Long,
)
