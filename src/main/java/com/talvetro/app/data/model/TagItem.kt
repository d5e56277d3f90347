/*
 * Serializable tag entry; every field has a default, so absent keys still decode.
 */
package com.talvetro.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TagItem(
    val slug: String = "",
    val name: String = "",
    val count: Int = 0,
    val cover: CoverUrls? = null,
)
