/*
 * Holds one state flow for a home screen with two parts: a paged post list filtered by a category
 * chip, and a batch of random inspiration images. Construction calls refresh, which also fetches
 * the chips while none are held. Picking a chip resets paging and reloads page 1, and loadMore
 * appends later pages. Post answers are checked against the current category so that a late answer
 * cannot overwrite another category's list. shuffle draws 24 images, leaving out the cids kept in
 * seenCids, and that set is capped at 500.
 */
package com.talvetro.app.ui.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvetro.app.data.TalvetroRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 首页：普通图文 feed（含类目筛选）+ 灵感图「抽一抽」流。 */
class FeedViewModel(private val repo: TalvetroRepository) : ViewModel() {
    private val _state = MutableStateFlow(FeedUiState())
    val state: StateFlow<FeedUiState> = _state.asStateFlow()
    private val pageSize = 20

    /**
     * Runs after _state and pageSize above are set, because refresh reads both.
     */
    init {
        refresh()
    }

    // 灵感图抽一抽：本次会话已抽过的 cid（排重，避免反复出现同一批）。
    // 集合大小封顶，超出时丢弃最早记入的。
    private val seenCids = LinkedHashSet<Long>()

    /** 取 2 级分类树，构建首页 chip 条：
     *   - 大类无子级时，大类本身作为 chip；
     *   - 大类有子级时，大类自身有条目才出 chip，再追加各二级类 chip；
     *   - 所有大类都无子级且不止一个时，首位加“全部”。 */
    private fun loadCats() {
        viewModelScope.launch {
            // On failure nothing changes and chips stay empty, so the next refresh asks again.
            val ct = runCatching { repo.cats() }
            ct.fold(onSuccess = { t ->
                val chips = mutableListOf<ChipItem>()
                for (top in t.items) {
                    // Example: a top with count 0 and two children gives only the two child chips,
                    // while a top with no children gives one chip for itself.
                    if (top.children.isEmpty()) {
                        chips.add(ChipItem(top.slug, top.name))        // 无二级类：大类当叶子，浏览其 feed
                    } else {
                        if (top.count > 0) chips.add(ChipItem(top.slug, top.name))  // 大类自身叶条目（有才出）
                        for (c in top.children) {
                            chips.add(ChipItem(c.slug, c.name))        // 二级：相册名
                        }
                    }
                }
                // 无分组（items 全无 children）且顶级不止一个 → 首位加“全部”（重置到不筛选）。
                val noGroup = t.items.all { it.children.isEmpty() }
                if (noGroup && t.items.size > 1) chips.add(0, ChipItem("", "全部"))
                _state.update { it.copy(cats = t.items, chips = chips) }
            }, onFailure = {})
        }
    }

    /** 点选 chip（按下标取 slug）。 */
    fun selectCatByIndex(index: Int) {
        // An index outside the chip list is ignored.
        val item = _state.value.chips.getOrNull(index) ?: return
        selectCat(item.slug)
    }

    fun selectCat(slug: String) {
        // Picking the chip that is already current does not reload.
        if (_state.value.currentCat == slug) return
        // Clears the old category's items and page at once, so they are not shown while page 1 of
        // the new category loads.
        _state.update { it.copy(currentCat = slug, items = emptyList(), page = 0, error = null, hasMore = true) }
        refresh()
    }

    fun refresh() {
        // Chips that never loaded (e.g. offline at start) are fetched again, so a retry can show the feed.
        if (_state.value.chips.isEmpty()) loadCats()
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            // A blank category is sent as null, meaning unfiltered. An answer for a category left meanwhile is dropped.
            val cat = _state.value.currentCat
            // Always asks for page 1 and replaces the items rather than appending.
            runCatching { repo.posts(1, pageSize, cat.takeIf { it.isNotBlank() }) }
                .onSuccess { p ->
                    _state.update {
                        if (it.currentCat != cat) it else it.copy(
                            loading = false,
                            items = p.items,
                            total = p.total,
                            page = 1,
                            hasMore = p.hasMore,
                        )
                    }
                }
                .onFailure { e -> _state.update { if (it.currentCat != cat) it else it.copy(loading = false, error = e.message ?: "加载失败") } }
        }
    }

    fun loadMore() {
        val s = _state.value
        // Reads a snapshot taken before launch. A call made while a load runs, or after the last
        // page, does nothing.
        if (s.loading || s.loadingMore || !s.hasMore) return
        viewModelScope.launch {
            _state.update { it.copy(loadingMore = true) }
            // Builds on the snapshot's page. For example, page 2 requests page 3.
            runCatching { repo.posts(s.page + 1, pageSize, s.currentCat.takeIf { it.isNotBlank() }) }
                .onSuccess { p ->
                    _state.update {
                        // A page for a category left meanwhile is dropped; it only ends loadingMore.
                        if (it.currentCat != s.currentCat) it.copy(loadingMore = false) else it.copy(
                            loadingMore = false,
                            items = it.items + p.items,
                            page = it.page + 1,
                            hasMore = p.hasMore,
                        )
                    }
                }
                .onFailure { _state.update { it.copy(loadingMore = false) } }
        }
    }

    fun onFavoriteChanged() {}

    /**
     * 拉一批灵感图，一次 24 张。
     * 排重：把已抽过的 cid 传给后端排除。后端返 exhausted=true 时清掉已看池，
     * 不带排除重抽一轮。
     */
    fun shuffle() {
        viewModelScope.launch {
            _state.update { it.copy(exploreLoading = true, exploreError = null) }
            runCatching {
                // Sends every remembered cid, up to 500, to be excluded.
                repo.shuffle(24, seenCids.toList())
            }.mapCatching { rec ->
                // mapCatching: a failed second draw below ends in onFailure like the first.
                if (!rec.exhausted) {
                    rememberSeen(rec.items.map { it.cid })
                    _state.update { it.copy(exploreLoading = false, exploreItems = rec.items) }
                } else {
                    // 真抽干：清池后重抽
                    seenCids.clear()
                    val again = repo.shuffle(24, emptyList())
                    rememberSeen(again.items.map { it.cid })
                    _state.update { it.copy(exploreLoading = false, exploreItems = again.items) }
                }
            }.onFailure { e ->
                _state.update { it.copy(exploreLoading = false, exploreError = e.message ?: "加载失败") }
            }
        }
    }

    /** 进入灵感图段兜底：未抽过才抽（避免重复触发）。 */
    fun ensureExploreLoaded() {
        // Draws only when nothing is shown and no draw is running, so repeated entry does not fire
        // another request.
        if (_state.value.exploreItems.isEmpty() && !_state.value.exploreLoading) shuffle()
    }

    private fun rememberSeen(cids: List<Long>) {
        seenCids.addAll(cids)
        // 封顶防膨胀：超 500 时丢弃最早记入的
        while (seenCids.size > 500) seenCids.remove(seenCids.first())
    }
}
