/*
 * One page of PostItem results with paging counts; fields missing from decoded input default to
 * page 1, size 20, empty.
 */
package com.talvetro.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PostPage(
    val page: Int = 1,
    val pageSize: Int = 20,
    val total: Int = 0,
    val totalPages: Int = 0,
    val hasMore: Boolean = false,
    val items: List<PostItem> = emptyList()
)
