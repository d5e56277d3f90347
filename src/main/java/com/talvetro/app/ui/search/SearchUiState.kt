/*
 * Holds one immutable snapshot of search input, paged results, loading flags, suggestions and
 * error, plus flags derived from them.
 */
package com.talvetro.app.ui.search

import com.talvetro.app.data.model.PostItem
import com.talvetro.app.data.model.TagItem

data class SearchUiState(
    val query: String = "",
    val tag: String? = null,
    val results: List<PostItem> = emptyList(),
    val total: Int = 0,
    val searching: Boolean = false,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val page: Int = 0,
    val hotArtists: List<TagItem> = emptyList(),
    val history: List<String> = emptyList(),
    val error: String? = null
) {
    val showingResult: Boolean get() = query.isNotBlank()
    /**
     * True only when a non-blank query has finished without error and found no posts, so a blank
     * query or a running search never counts as empty.
     */
    val isEmptyResult: Boolean get() = showingResult && !searching && results.isEmpty() && error == null
    val loaded: Int get() = results.size
}
