/*
 * Holds one post's details as a serializable data class; every field except cid has a default, so
 * input missing those keys still decodes.
 */
package com.talvetro.app.data.model

import kotlinx.serialization.Serializable

/**
 * 文章詳情。
 *
 * @param contentHtml 文章內容的 HTML。
 * @param images 文章的圖片列表。
 */
@Serializable
data class PostDetail(
    val cid: Long,
    val title: String = "",
    val created: Long = 0L,
    val modified: Long = 0L,
    val state: String = "unsold",
    val author: String = "",
    val cats: List<CategoryRef> = emptyList(),
    val tags: List<String> = emptyList(),
    val permalink: String = "",
    val contentHtml: String = "",
    val images: List<PostImage> = emptyList(),
) {
    /**
     * Only an exact "sold" gives true; the default "unsold", other casing and any other value give
     * false, and having no backing field it is not serialized.
     */
    val isSold: Boolean get() = state == "sold"
}
