package com.talvetro.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 浏览历史：以 cid 为键，记录最近浏览时间。 */
@Entity(tableName = "history")
data class HistoryEntity(
    @PrimaryKey val cid: Long,
    val title: String,
    val coverThumb: String,
    val state: String,
    val imageCount: Int,
    val viewedAt: Long,
)
