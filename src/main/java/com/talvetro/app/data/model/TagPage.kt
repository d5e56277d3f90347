/*
 * One page of tags with paging counts; defaults fill omitted keys.
 */
package com.talvetro.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TagPage(
    val page: Int = 1,
    val pageSize: Int = 50,
    val total: Int = 0,
    val items: List<TagItem> = emptyList(),
)
