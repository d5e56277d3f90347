/*
 * Holds one post decoded by kotlinx.serialization; every field except cid has a default, so absent
 * keys decode to empty or zero values.
 */
package com.talvetro.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PostItem(
    val cid: Long,
    val title: String = "",
    val slug: String = "",
    val created: Long = 0,
    val modified: Long = 0,
    val state: String = "unsold",
    val author: String = "",
    val cats: List<CategoryRef> = emptyList(),
    val tags: List<String> = emptyList(),
    val imageCount: Int = 0,
    val cover: CoverUrls? = null,
    val permalink: String = "",
) {
    /**
     * Exact, case-sensitive match, so the default "unsold" or any other state counts as not sold.
     */
    val isSold: Boolean get() = state == "sold"
}
