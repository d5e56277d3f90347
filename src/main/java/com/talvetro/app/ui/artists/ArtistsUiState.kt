/*
 * Holds screen state for a tag list that is loaded in pages.
 */
package com.talvetro.app.ui.artists

import com.talvetro.app.data.model.TagItem

data class ArtistsUiState(
    val items: List<TagItem> = emptyList(),
    val total: Int = 0,
    val loading: Boolean = true,
    val error: String? = null,
) {
    /**
     * A total of zero means the total is unknown, so the list is never complete.
     */
    val complete: Boolean get() = total > 0 && items.size >= total
}
