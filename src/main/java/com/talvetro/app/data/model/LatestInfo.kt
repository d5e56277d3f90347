/*
 * Serializable snapshot of latest items; every field has a default, so absent keys still decode.
 */
package com.talvetro.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LatestInfo(
    val maxCid: Long = 0,
    val total: Int = 0,
    val isNew: Boolean? = null,
    val newCount: Int? = null,
    val items: List<LatestItem> = emptyList()
)
