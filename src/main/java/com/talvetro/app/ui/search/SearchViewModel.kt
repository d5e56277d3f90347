package com.talvetro.app.ui.search

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvetro.app.data.TalvetroRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class SearchViewModel(
    private val repo: TalvetroRepository,
    private val prefs: DataStore<Preferences>,
) : ViewModel() {

    private val _state = MutableStateFlow(SearchUiState())
    val state: StateFlow<SearchUiState> = _state.asStateFlow()

    private val queryInput = MutableStateFlow<Pair<String, String?>>("" to null) // (text, tag lock)
    private val histKey = stringSetPreferencesKey("search_history")
    private val histJsonKey = stringPreferencesKey("search_history_json")
    private val pageSize = 30
    private val historyMax = 10
    private val historyVisible = 4

    init {
        loadHot()
        loadHistory()

        viewModelScope.launch {
            // A search runs only after 320 ms without typing. The same trimmed text under the same
            // tag lock is never searched twice in a row, so submit() on an unchanged query does
            // not re-run it, while a tag locked or cleared on the same words does.
            queryInput
                .debounce(320)
                .distinctUntilChanged()
                .collect { (q, _) -> runSearch(q) }
        }
    }

    fun onQueryChange(q: String) {
        // Editing by hand drops any tag-locked context.
        _state.update { it.copy(query = q, tag = null) }
        // The search flow gets the trimmed text, so trailing spaces alone never start a new
        // request, and the stale guards compare against trimmed queries.
        queryInput.value = q.trim() to null
    }

    fun submit() {
        val q = _state.value.query.trim()
        if (q.isEmpty()) return
        // Submitting also records the keyword in history.
        viewModelScope.launch { saveHistory(q) }
        queryInput.value = q to _state.value.tag
    }

    fun useKeyword(kw: String) {
        // Clears any tag lock, restoring a free-form query.
        _state.update { it.copy(query = kw, tag = null) }
        viewModelScope.launch { saveHistory(kw) }
        queryInput.value = kw to null
    }

    /** Locks the search to the tag slug so the result list is strictly
     *  that tag. The tag name is still recorded in history. */
    fun useTag(name: String, slug: String) {
        _state.update { it.copy(query = name, tag = slug) }
        viewModelScope.launch { saveHistory(name) }
        queryInput.value = name to slug
    }

    fun clearQuery() {
        _state.update { it.copy(query = "", tag = null, results = emptyList(), total = 0, error = null) }
        queryInput.value = "" to null
    }

    private suspend fun runSearch(kw: String) {
        if (kw.isBlank()) {
            _state.update { it.copy(results = emptyList(), total = 0, searching = false, loadingMore = false, hasMore = false, page = 0, error = null) }
            return
        }
        _state.update { it.copy(searching = true, results = emptyList(), page = 0, error = null) }
        // The tag is read once here. When it is set, the query text is not sent, and the response
        // is kept only if the tag still matches.
        val tag = _state.value.tag
        runCatching {
            if (tag != null) {
                repo.posts(page = 1, pageSize = pageSize, tag = tag)
            } else {
                repo.posts(page = 1, pageSize = pageSize, q = kw)
            }
        }
            .onSuccess { p ->
                // Stale guard: ignore results if the query/tag changed
                // while the request was in-flight.
                _state.update {
                    // A response for an older query or tag leaves the state as it is.
                    if (it.query.trim() != kw || it.tag != tag) return@update it
                    it.copy(results = p.items, total = p.total, searching = false, hasMore = p.hasMore, page = 1)
                }
            }
            .onFailure { e ->
                _state.update { it.copy(searching = false, error = e.message ?: "搜索失败") }
            }
    }

    /** Fetches the next page and appends it; ignored while a request is running. */
    fun loadMore() {
        // This snapshot supplies the next page number, and the busy check uses it to skip
        // overlapping loads.
        val cur = _state.value
        if (cur.searching || cur.loadingMore || !cur.hasMore) return
        val q = cur.query.trim()
        if (q.isEmpty()) return
        val tag = cur.tag
        viewModelScope.launch {
            _state.update { it.copy(loadingMore = true) }
            runCatching {
                if (tag != null) {
                    repo.posts(page = cur.page + 1, pageSize = pageSize, tag = tag)
                } else {
                    repo.posts(page = cur.page + 1, pageSize = pageSize, q = q)
                }
            }
                .onSuccess { p ->
                    _state.update { s ->
                        // A page for an older query only ends loadingMore, so the new one can page.
                        if (s.query.trim() != q || s.tag != tag) return@update s.copy(loadingMore = false)
                        s.copy(
                            results = s.results + p.items,
                            total = p.total,
                            loadingMore = false,
                            hasMore = p.hasMore,
                            page = s.page + 1,
                        )
                    }
                }
                .onFailure {
                    // After a failure, paging stops until a new search sets hasMore from its first
                    // page. A failure for an older query leaves the new one's hasMore as it is.
                    _state.update { s -> if (s.query.trim() != q || s.tag != tag) s.copy(loadingMore = false) else s.copy(loadingMore = false, hasMore = false) }
                }
        }
    }

    private fun loadHot() {
        viewModelScope.launch {
            // If this fails, hotArtists keeps its initial value.
            runCatching { repo.tags(page = 1, pageSize = 10, order = "count") }
                .onSuccess { p -> _state.update { s -> s.copy(hotArtists = p.items) } }
        }
    }

    private fun loadHistory() {
        viewModelScope.launch {
            // Collecting the store keeps state.history in step with every edit, including clears.
            prefs.data.map { p -> decodeHistory(p[histJsonKey]) }.collect { hist ->
                _state.update { it.copy(history = hist) }
            }
        }
    }

    private fun decodeHistory(raw: String?): List<String> {
        // Missing, blank or unparseable JSON reads as an empty history, and the next save
        // overwrites it.
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching { Json.decodeFromString(ListSerializer(String.serializer()), raw) }
            .getOrElse { emptyList() }
    }

    private suspend fun saveHistory(kw: String) {
        prefs.edit { p ->
            val cur = decodeHistory(p[histJsonKey]).toMutableList()
            // Removing before inserting keeps entries unique with the newest first. For example,
            // saving "b" into [a, b, c] gives [b, a, c], which is then capped at historyMax (10).
            cur.remove(kw)
            cur.add(0, kw)
            p[histJsonKey] = Json.encodeToString(ListSerializer(String.serializer()), cur.take(historyMax))
            // Drop the old string-set key if present.
            p.remove(histKey)
        }
    }

    fun removeHistory(kw: String) {
        viewModelScope.launch {
            prefs.edit { p ->
                val cur = decodeHistory(p[histJsonKey]).toMutableList()
                cur.remove(kw)
                p[histJsonKey] = Json.encodeToString(ListSerializer(String.serializer()), cur)
            }
        }
    }

    fun clearHistory() {
        viewModelScope.launch {
            prefs.edit {
                it.remove(histJsonKey)
                it.remove(histKey)
            }
        }
    }

    /**
     * This returns the current snapshot and does not update later.
     */
    fun visibleHistory(): List<String> = _state.value.history.take(historyVisible)
}
