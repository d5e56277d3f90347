package com.talvetro.app.data.model

import kotlinx.serialization.Serializable

/**
 * Serializable image entry of an album: identity (uid, rev) plus optional
 * version, dimensions and byte sizes.
 */
@Serializable
data class AlbumImage(
    val uid: String,
    val rev: String,
    val v: String = "",
    val w: Int? = null,
    val h: Int? = null,
    val srcBytes: Long? = null,
    val blobBytes: Long = 0L,
)
