/*
 * Batch of PostItem results with exhausted flag and count; missing fields decode as empty.
 */
package com.talvetro.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ShufflePage(
    val items: List<PostItem> = emptyList(),
    val exhausted: Boolean = false,
    val count: Int = 0
)
