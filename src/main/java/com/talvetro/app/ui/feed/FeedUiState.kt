/*
 * Holds one immutable snapshot of the feed screen: posts, categories, chips, paging counters, and
 * loading and error flags. The explore tab keeps its own items, loading flag and error. The
 * defaults are a state before any load, with hasMore already true.
 */
package com.talvetro.app.ui.feed

import com.talvetro.app.data.model.CategoryNode
import com.talvetro.app.data.model.PostItem

data class FeedUiState(
    val items: List<PostItem> = emptyList(),
    val cats: List<CategoryNode> = emptyList(),
    val chips: List<ChipItem> = emptyList(),
    val currentCat: String = "",
    val page: Int = 0,
    val total: Int = 0,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = true,
    val error: String? = null,
    // Explore tab state
    val exploreItems: List<PostItem> = emptyList(),
    val exploreLoading: Boolean = false,
    val exploreError: String? = null,
)
