/*
 * Exposes the repository's favorites as UI state and removes one by rebuilding a PostItem from its
 * stored row and toggling it.
 */
package com.talvetro.app.ui.tools

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvetro.app.data.TalvetroRepository
import com.talvetro.app.data.local.FavoriteEntity
import com.talvetro.app.data.model.PostItem
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class FavoritesViewModel(private val repo: TalvetroRepository) : ViewModel() {
    val items: StateFlow<List<FavoriteEntity>> = repo.observeFavorites()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** 收藏只存了重建 PostItem 所需的字段（cid/title/state/tags/图数），再塞进 PostItem 走 toggleFavorite 取消收藏 */
    fun remove(cid: Long) {
        viewModelScope.launch {
            // Looks only in the collected snapshot; an unknown cid or a not-yet-loaded empty list
            // makes the call do nothing.
            val f = items.value.firstOrNull { it.cid == cid } ?: return@launch
            // Tags come from the CSV with blanks dropped: "a,,b" gives [a, b], and an empty string
            // gives no tags.
            val item = PostItem(
                cid = f.cid, title = f.title, state = f.state,
                tags = f.tagsCsv.split(",").filter { it.isNotBlank() },
                imageCount = f.imageCount,
            )
            repo.toggleFavorite(item)
        }
    }
}
