/*
 * Renders the search page: a search bar on top, then one pane chosen from the view model's state,
 * which is either suggestions before any search, a loading row, an empty message, or a
 * three-column result grid. Data flows one way. SearchViewModel.state is collected here, and every
 * action (typing, clearing, submitting, picking a keyword, editing history, paging) calls back
 * into the view model, which emits new state. A prefilled query or tag starts a search on entry;
 * otherwise the text field gets focus. The grid pages itself by watching its scroll position and
 * calling loadMore near the end.
 */
package com.talvetro.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.talvetro.app.data.model.PostItem
import com.talvetro.app.ui.VmFactory
import com.talvetro.app.ui.components.EmptyState
import com.talvetro.app.ui.components.LoadingRow
import com.talvetro.app.ui.search.SearchViewModel
import com.talvetro.app.ui.theme.TalvetroColors
import com.talvetro.app.ui.theme.TalvetroShape
import com.talvetro.app.ui.theme.TalvetroType
import com.talvetro.app.ui.theme.MText
import com.talvetro.app.ui.theme.MText2
import com.talvetro.app.ui.theme.MText3
import com.talvetro.app.ui.theme.Sp

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

/**
 * 搜索页：
 *  - 未搜索：返回(可选) + 输入框；「最近搜索」(单条×删除、「清空」)；「热门艺人」FlowRow 胶囊(字+次数)
 *  - 有结果：标题行 `“kw”` + 计数；滚动到底部附近时分页加载
 *
 *  可被外部预填：[initialQuery] 进入就搜；[initialTag] 非空时带上标签一起搜。
 *  [showBack] 为真时输入框前多一个返回按钮，回调 [onBack]。
 */
@Composable
fun SearchScreen(
    onOpenPost: (Long) -> Unit,
    modifier: Modifier = Modifier, initialQuery: String = "", initialTag: String = "", showBack: Boolean = false, onBack: () -> Unit = {}, vm: SearchViewModel = viewModel(factory = VmFactory.factory),
) {
    // Collection pauses while the lifecycle is below STARTED, and every read of state below
    // recomposes on change.
    val state by vm.state.collectAsStateWithLifecycle()
    // Remembered so the same requester survives recomposition; it is attached to the text field
    // inside SearchBar.
    val focus = remember { FocusRequester() }
    // Can be null when no keyboard controller is available, hence the safe call in onSubmit.
    val keyboard = LocalSoftwareKeyboardController.current

    // 预填关键词：有标签走标签搜索，否则走普通关键词搜索；都没有时聚焦输入框
    LaunchedEffect(initialQuery, initialTag) {
        // Runs on entry and again whenever initialQuery or initialTag changes. The blank-query
        // guard keeps a query already held by the view model from being overwritten. A tag wins
        // over a plain query, so tag "x" with query "" calls useTag("", "x"). The else branch also
        // runs when a query already exists, and runCatching absorbs the failure requestFocus
        // raises if the requester is not attached yet.
        when {
            initialTag.isNotBlank() && state.query.isBlank() -> vm.useTag(initialQuery, initialTag)
            initialQuery.isNotBlank() && state.query.isBlank() -> vm.useKeyword(initialQuery)
            else -> runCatching { focus.requestFocus() }
        }
    }

    Column(modifier = modifier.fillMaxSize()) {
        // Submitting hides the keyboard after asking the view model to search; typing alone only
        // updates the query.
        SearchBar(query = state.query, onQueryChange = vm::onQueryChange, onClear = vm::clearQuery,
            onSubmit = { vm.submit(); keyboard?.hide() }, focusRequester = focus, showBack = showBack, onBack = onBack)

        // Branch order matters. A search in progress with results already shown falls through to
        // ResultPane, so the grid stays visible while more pages load. The empty message appears
        // only once searching has produced nothing.
        if (!state.showingResult) {
            DefaultPane(history = state.history, hot = state.hotArtists.map { it.name to it.count },
                onPick = vm::useKeyword, onRemoveHistory = vm::removeHistory, onClearHistory = vm::clearHistory)
        } else if (state.searching && state.results.isEmpty()) {
            LoadingRow("搜索中…")
        } else if (state.isEmptyResult) {
            EmptyState("没有找到相关内容", "换个关键词，或试试艺人名字", Icons.Outlined.Search)
        } else {
            ResultPane(query = state.query, total = state.total, results = state.results,
                loaded = state.loaded, loadingMore = state.loadingMore, hasMore = state.hasMore,
                onLoadMore = vm::loadMore, onOpenPost = onOpenPost)
        }
    }
}

/**
 * Draws a 40dp rounded field holding an optional back icon, a search icon, the text field and a
 * clear button. BasicTextField has no placeholder of its own, so a hint is layered under it in the
 * same Box while the query is empty. The keyboard's search key calls onSubmit, and the clear
 * button exists only while there is text.
 */
@Composable
private fun SearchBar(query: String, onQueryChange: (String) -> Unit, onClear: () -> Unit,
                      onSubmit: () -> Unit, focusRequester: FocusRequester,
                      showBack: Boolean, onBack: () -> Unit) {
    Box(Modifier
        .fillMaxWidth()
        .padding(horizontal = Sp.page, vertical = 12.dp), contentAlignment = Alignment.TopStart) {
        Row(Modifier.fillMaxWidth().height(40.dp).clip(TalvetroShape.field).background(TalvetroColors.surface2)
            .padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            if (showBack) {
                // The click target is just the 19dp icon, not the whole leading area.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = TalvetroColors.text2,
                    modifier = Modifier
                        .size(19.dp)
                        .clickable { onBack() })
            }
            Icon(Icons.Outlined.Search, null, modifier = Modifier.size(17.dp), tint = TalvetroColors.text3)
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                if (query.isEmpty()) MText3("搜标题、艺人…", TalvetroType.body)
                // ImeAction.Search makes the keyboard show a search key, which KeyboardActions
                // routes to onSubmit.
                BasicTextField(value = query, onValueChange = onQueryChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester),
                    textStyle = TalvetroType.body.copy(color = TalvetroColors.text),
                    singleLine = true,
                    cursorBrush = SolidColor(TalvetroColors.accent),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { onSubmit() }))
            }
            // Hidden for an empty query, so clearing removes the button itself.
            if (query.isNotEmpty()) {
                Box(Modifier
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(TalvetroColors.lineStrong)
                    .clickable { onClear() }, contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Close, "清空", modifier = Modifier.size(11.dp), tint = TalvetroColors.text)
                }
            }
        }
    }
}

/**
 * Shows the idle suggestions: up to four recent keywords, each with a × to remove it, plus a
 * clear-all link, and hot-artist chips showing name and count. Each section is omitted when its
 * list is empty. Tapping a history row or a chip passes that text to onPick; the × only removes
 * its own entry.
 */
@Composable
private fun DefaultPane(history: List<String>, hot: List<Pair<String, Int>>, onPick: (String) -> Unit,
                        onRemoveHistory: (String) -> Unit, onClearHistory: () -> Unit) {
    Column(Modifier
        .fillMaxSize()
        .padding(horizontal = Sp.page), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // 最近搜索（最多显示 4 条）
        if (history.isNotEmpty()) {
            Row(Modifier
                .fillMaxWidth()
                .padding(top = 16.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                MText("最近搜索", TalvetroType.sectionTitle, Modifier.weight(1f))
                MText2("清空", TalvetroType.caption,
                    Modifier
                        .clip(TalvetroShape.badge)
                        .clickable { onClearHistory() }
                        .padding(4.dp))
            }
            // Only the first four are shown; the rest stay in history and reappear as earlier
            // entries are removed.
            history.take(4).forEach { kw ->
                Row(Modifier
                    .fillMaxWidth()
                    .clickable { onPick(kw) }
                    .padding(vertical = 9.dp), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(11.dp)) {
                    Icon(Icons.Outlined.History, null, modifier = Modifier.size(16.dp), tint = TalvetroColors.text3)
                    MText(kw, TalvetroType.body, Modifier.weight(1f), maxLines = 1)
                    // This separate clickable sits inside the row's clickable, so tapping ×
                    // removes the keyword instead of searching it.
                    Box(Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .clickable { onRemoveHistory(kw) }, contentAlignment = Alignment.Center) { MText3("×", TalvetroType.body) }
                }
            }
        }
        // 热门艺人
        if (hot.isNotEmpty()) {
            Row(Modifier
                .fillMaxWidth()
                .padding(top = 18.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                MText("热门艺人", TalvetroType.sectionTitle, Modifier.weight(1f))
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // The list arrives as pairs already mapped from the view model's hot artists, so
                // the name and count are destructured here.
                hot.forEach { (name, count) ->
                    Row(Modifier
                        .clip(TalvetroShape.chip)
                        .border(1.dp, TalvetroColors.line, TalvetroShape.chip)
                        .background(TalvetroColors.surface)
                        .clickable { onPick(name) }
                        .padding(horizontal = 12.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        MText2(name, TalvetroType.segment)
                        MText3(count.toString(), TalvetroType.caption2)
                    }
                }
            }
        }
    }
}

/**
 * Shows a header with the quoted query and a progress count, then a three-column grid of results
 * with an optional full-width footer. When the last grid item becomes visible it calls onLoadMore.
 */
@Composable
private fun ResultPane(query: String, total: Int, results: List<PostItem>, loaded: Int, loadingMore: Boolean,
                       hasMore: Boolean, onLoadMore: () -> Unit, onOpenPost: (Long) -> Unit) {
    // Shared by the grid and the paging effect below, so the effect observes the same scroll
    // position the user sees.
    val gridState = rememberLazyGridState()
    // 貼近底部就補載
    LaunchedEffect(gridState, hasMore) {
        // Emits the pair (last visible index, total item count), and the filter passes only when
        // the last item is on screen. With 30 results and no footer, index 29 ≥ 30 − 1 fires once,
        // and distinctUntilChanged stops repeats at the same position. Footer items count too, so
        // a loading footer raises the total to 31. The effect restarts when hasMore changes, which
        // resets the dedupe.
        snapshotFlow { gridState.layoutInfo.let { (it.visibleItemsInfo.lastOrNull()?.index ?: 0) to it.totalItemsCount } }
            .distinctUntilChanged()
            .filter { (last, count) -> count > 0 && last >= count - 1 }
            .collect { onLoadMore() }
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier
            .fillMaxWidth()
            .padding(horizontal = Sp.page, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // fill = false lets a short query take only its own width so the count sits beside it,
            // while a long one is cut with an ellipsis.
            MText("“$query”", TalvetroType.sectionTitle, Modifier.weight(1f, fill = false), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.size(8.dp))
            // 还有更多或正在加载时显示「已显示 x / y」，否则「共 y 个结果」
            MText2(
                if (hasMore || loadingMore) "已显示 ${loaded} / ${total}" else "共 ${total} 个结果",
                TalvetroType.caption,
            )
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = PaddingValues(2.dp),
            horizontalArrangement = Arrangement.spacedBy(Sp.gridGap),
            verticalArrangement = Arrangement.spacedBy(Sp.gridGap),
        ) {
            // Keyed by cid so items keep their identity and scroll position as pages are appended.
            items(results, key = { it.cid }) { post ->
                ResultItem(post = post, onOpenPost = onOpenPost)
            }
            // Only one footer is ever added: the loading footer while a page is in flight,
            // otherwise the end footer once nothing more remains.
            if (loadingMore) {
                item(span = { GridItemSpan(maxLineSpan) }) { gridLoadingFooter() }
            } else if (!hasMore && results.isNotEmpty()) {
                // Skipped for an empty list, where the caller shows EmptyState instead.
                item(span = { GridItemSpan(maxLineSpan) }) { waterfallEndFooter() }
            }
        }
    }
}
