/*
 * Serializable record in which every field except uid has a default, so input that omits those
 * fields still decodes.
 */
package com.talvetro.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AlbumItem(
    val uid: String,
    val title: String = "",
    val note: String? = null,
    val count: Int = 0,
    val coverUid: String = "",
    val coverRev: String = "", // 封面版本
    val updated: Long = 0L,
)
