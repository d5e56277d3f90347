package com.talvetro.app.data.model

import kotlinx.serialization.Serializable

/** 独立页面 */
@Serializable
data class SitePage(
    val cid: Long = 0,
    val title: String = "",
    val slug: String = "",
    val created: Long = 0,
    val modified: Long = 0,
    val contentHtml: String = "",
)
