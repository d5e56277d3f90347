/*
 * Serializable payload carrying the album list; when the albums field is missing it decodes as an
 * empty list.
 */
package com.talvetro.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AlbumListData(
    val albums: List<AlbumItem> = emptyList(),
)
