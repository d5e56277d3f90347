/*
 * Album payload where only uid is required; the other fields fall back to their defaults when
 * missing.
 */
package com.talvetro.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AlbumDetail(
    val uid: String,
    val title: String = "",
    val note: String? = null,
    val count: Int = 0,
    val images: List<AlbumImage> = emptyList(),
)
