/*
 * Serializable item where only cid must be present when decoding; the other fields fall back to
 * defaults.
 */
package com.talvetro.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LatestItem(
    val cid: Long,
    val title: String = "",
    val created: Long = 0,
    val state: String = "unsold"
)
