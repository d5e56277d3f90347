/*
 * Loads tags sorted by count, page by page, into one growing list, and publishes each page through
 * the state flow so the list fills in while loading goes on. loadAll clears the state and fetches
 * up to 40 pages of 50. It stops on an error, on an empty or short page, or once the total from
 * the first page is reached.
 */
package com.talvetro.app.ui.artists

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvetro.app.data.TalvetroRepository
import com.talvetro.app.data.model.TagItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ArtistsViewModel(private val repo: TalvetroRepository) : ViewModel() {
    private val _state = MutableStateFlow(ArtistsUiState())
    val state: StateFlow<ArtistsUiState> = _state.asStateFlow()

    private val pageSize = 50
    private val maxPages = 40

    init { loadAll() }

    fun loadAll() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null, items = emptyList()) }

            val acc = ArrayList<TagItem>()
            var total = 0
            var lastError: String? = null

            for (page in 1..maxPages) {
                val result = try {
                    repo.tags(page, pageSize, "count")
                } catch (e: Throwable) {
                    // A failure keeps the pages already loaded, and its message is shown only if
                    // nothing loaded.
                    lastError = e.message ?: "加载失败"; break
                }

                // Only the first page's total is used; when it is zero, acc.size is reported
                // instead.
                if (page == 1) total = result.total
                if (result.items.isEmpty()) break

                acc.addAll(result.items)
                _state.update { it.copy(items = acc.toList(), total = if (total > 0) total else acc.size) }

                val noMore = total > 0 && acc.size >= total
                // Example: a page of 30 items, with a page size of 50, marks the last page even
                // when the total is unknown.
                val short = result.items.size < pageSize
                if (noMore || short) break
            }

            _state.update {
                it.copy(
                    loading = false,
                    total = if (total > 0) total else acc.size,
                    error = if (acc.isEmpty()) lastError else null,
                )
            }
        }
    }
}
