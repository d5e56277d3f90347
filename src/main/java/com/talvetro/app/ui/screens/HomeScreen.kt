/*
 * Renders the home screen with two tabs kept in saveable local state. The feed tab shows category
 * chips over a full-screen horizontal pager, and each page shows one category's staggered
 * waterfall. The explore tab shows a three-column grid with a floating shuffle button. Everything
 * is read from one FeedViewModel state, which holds chips, the current category, feed items and
 * paging flags, plus separate explore items, loading and error fields. Chip taps and settled
 * swipes both end in vm.selectCatByIndex, and a change of the selected index scrolls the pager
 * back, so the chips and the pager stay in step. Post taps leave through onOpenPost with the
 * post's cid.
 */
package com.talvetro.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.talvetro.app.R
import com.talvetro.app.data.model.PostItem
import com.talvetro.app.ui.VmFactory
import com.talvetro.app.ui.components.EmptyState
import com.talvetro.app.ui.components.ErrorState
import com.talvetro.app.ui.components.LoadingRow
import com.talvetro.app.ui.feed.FeedViewModel
import com.talvetro.app.ui.theme.TalvetroColors
import com.talvetro.app.ui.theme.TalvetroShape
import com.talvetro.app.ui.theme.TalvetroType
import com.talvetro.app.ui.theme.MText
import com.talvetro.app.ui.theme.NeonTitle
import com.talvetro.app.ui.theme.Sp
import com.talvetro.app.ui.theme.neonBorder
import com.talvetro.app.ui.theme.neonGlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

/**
 * 首页：两个 Tab —— 首页（分区胶囊 + 左右滑切换分区的瀑布流）/ 发现（随机网格 + 换一批）。
 *
 * - 顶部：首页显示 wordmark「talvetro」+ 发现入口，发现页显示返回 + 标题；搜索常驻。
 * - 分区胶囊与 pager 双向同步：左右滑停稳后选中对应分区，选中分区变化时 pager 滚过去。
 */
@Composable
fun HomeScreen(
    onOpenPost: (Long) -> Unit,
    onOpenSearch: () -> Unit,
    modifier: Modifier = Modifier,
    vm: FeedViewModel = viewModel(factory = VmFactory.factory),
) {
    val s by vm.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the chosen tab across configuration changes, and FEED is the starting
    // tab.
    var tab by rememberSaveable { mutableStateOf(HomeTab.FEED) }

    // 发现池：进入发现 Tab 时确保已拉取。
    LaunchedEffect(tab) {
        // Keyed on tab, so this runs on first composition and on every tab switch. Switching to
        // FEED does nothing, and each return to EXPLORE calls ensureExploreLoaded again, which
        // leaves any decision to refetch to the view model.
        if (tab == HomeTab.EXPLORE) vm.ensureExploreLoaded()
    }

    // cats fixes both chip order and page index. If currentCat matches no chip, currentIdx falls
    // back to 0. With chips [a, b, c] and currentCat b, currentIdx is 1.
    val cats = s.chips
    // pager 页序与 chips 顺序一致。
    val currentIdx = cats.indexOfFirst { it.slug == s.currentCat }.coerceAtLeast(0)
    // The page count is kept at 1 or more, because the lambda is read again whenever cats changes
    // and the pager needs at least one page. The pager starts at currentIdx, so the first settled
    // page never selects another chip; the second LaunchedEffect then follows later changes.
    val pager = rememberPagerState(initialPage = currentIdx, pageCount = { cats.size.coerceAtLeast(1) })

    // 左右滑停稳后同步选中分区。
    LaunchedEffect(pager, cats.size) {
        // Keyed on pager and cats.size, so a change in chip count restarts collection, and
        // snapshotFlow then emits the present settled page at once. Only settled pages count, so a
        // drag in progress selects nothing. getOrNull skips any page with no chip, such as the
        // single placeholder page when cats is empty.
        snapshotFlow { pager.settledPage }.distinctUntilChanged().collect { page ->
            cats.getOrNull(page)?.let { vm.selectCatByIndex(page) }
        }
    }
    // 选中分区变化（如点击胶囊）时把 pager 滚过去。
    LaunchedEffect(currentIdx, cats.size) {
        // Runs when the selected index or the chip count changes. The currentPage check prevents a
        // loop: after a swipe settles on page 2 and the view model selects it, currentIdx becomes
        // 2 and matches the pager, so no animation starts. A chip tap from 0 to 3 instead animates
        // the pager to page 3.
        if (cats.isNotEmpty() && currentIdx != pager.currentPage) pager.animateScrollToPage(currentIdx)
    }

    // The top bar and the optional chip row come first, and the Box below takes all remaining
    // height through weight.
    Column(modifier = modifier.fillMaxSize()) {
        HomeTopBar(
            tab = tab,
            onOpenDiscover = { tab = HomeTab.EXPLORE },
            onBackToFeed = { tab = HomeTab.FEED },
            onOpenSearch = onOpenSearch,
        )

        // 分区胶囊，只在首页 Tab 显示。
        if (tab == HomeTab.FEED && cats.isNotEmpty()) {
            // Chips are passed as slug-to-name pairs. A tap takes the index path, the same one a
            // settled swipe uses, and calls selectCat with the bare slug only when no chip has
            // that slug.
            ChipRow(
                chips = cats.map { it.slug to it.name },
                current = s.currentCat,
                onSelect = { slug ->
                    val i = cats.indexOfFirst { it.slug == slug }
                    if (i >= 0) vm.selectCatByIndex(i) else vm.selectCat(slug)
                },
            )
        }

        // The Box lets the explore tab float its shuffle button over the grid with align.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            if (tab == HomeTab.FEED) {
                // ── 首页 Tab：满版左右滑分区 ──
                when {
                    // These three branches apply only while no chip exists. Loading is checked
                    // before error, and refresh retries the whole feed.
                    cats.isEmpty() && s.loading -> LoadingRow()
                    cats.isEmpty() && s.error != null -> ErrorState(s.error!!, vm::refresh)
                    cats.isEmpty() -> EmptyState("还没有图组")
                    else -> {
                        // beyondViewportPageCount = 1 also composes the page on each side of the
                        // visible one, so neighbours are present during a swipe. They only show a
                        // placeholder because s.items holds the posts of the currentIdx category
                        // alone.
                        HorizontalPager(
                            state = pager,
                            modifier = Modifier.fillMaxSize(),
                            beyondViewportPageCount = 1,
                        ) { page ->
                            // 只有当前分区页显示内容，其余页占位
                            val isCurrent = page == currentIdx
                            // The checks run in order, so a loading flag or an error replaces the
                            // page only while items is empty. Once posts exist the list stays
                            // visible, and its footer reports further loading.
                            when {
                                isCurrent && s.loading && s.items.isEmpty() -> LoadingRow()
                                isCurrent && s.error != null && s.items.isEmpty() -> ErrorState(s.error!!, vm::refresh)
                                isCurrent && s.items.isEmpty() -> EmptyState("这个分区下还没有图组", "左右滑试试别的分区")
                                // WaterfallList is composed only on the currentIdx page. When the
                                // selection moves, it leaves one page and is created fresh on
                                // another, so its scroll state starts again at the top.
                                isCurrent -> WaterfallList(
                                    items = s.items,
                                    loadingMore = s.loadingMore,
                                    hasMore = s.hasMore,
                                    onOpenPost = onOpenPost,
                                    onLoadMore = vm::loadMore,
                                )
                                else -> LoadingRow() // 相邻页：占位
                            }
                        }
                    }
                }
            } else {
                // ── 发现 Tab：满版并排网格 ──
                when {
                    // The explore grid is not paged: loadingMore and hasMore are fixed to false
                    // and onLoadMore does nothing. New content comes only from shuffle, which is
                    // also the retry action on error.
                    s.exploreLoading && s.exploreItems.isEmpty() -> LoadingRow("正在随机挑选…")
                    s.exploreError != null && s.exploreItems.isEmpty() -> ErrorState(s.exploreError!!, vm::shuffle)
                    s.exploreItems.isEmpty() -> EmptyState("还没有图组")
                    else -> GridList(
                        items = s.exploreItems,
                        loadingMore = false,
                        hasMore = false,
                        onOpenPost = onOpenPost,
                        onLoadMore = {},
                    )
                }
                // 雾玻璃浮动「换一批」：浮在网格底部居中；刷新时仍保留内容。
                if (s.exploreItems.isNotEmpty()) {
                    // The button appears only once explore items exist, so during a shuffle the
                    // old grid stays under it. While exploreLoading is true the button shows a
                    // spinner and ignores taps.
                    FrostedShuffleButton(
                        loading = s.exploreLoading,
                        onClick = vm::shuffle,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 18.dp),
                    )
                }
            }
        }
    }
}

/**
 * 雾玻璃浮动换一批按钮：光晕 + 半透明 surface 底 + 描边，加载中不可点。
 * 不用真 blur。
 */
@Composable
private fun FrostedShuffleButton(loading: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Modifier order matters here. The glow is applied before clip, so the clip does not cut it
    // off. Background and border are then drawn inside the chip shape, and padding follows
    // clickable so the whole padded pill is the touch target.
    val ink = TalvetroColors.accent
    Row(
        modifier = modifier
            .neonGlow(ink, radius = 14.dp, shape = TalvetroShape.chip)
            .clip(TalvetroShape.chip)
            .background(TalvetroColors.surface.copy(alpha = 0.94f))
            .neonBorder(width = 1.dp, shape = TalvetroShape.chip)
            .clickable(enabled = !loading, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The spinner takes the icon's place rather than adding a second graphic, and the label
        // gains an ellipsis at the same time.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(15.dp), color = ink, strokeWidth = 2.dp)
        } else {
            // The icon has a null content description because the text label beside it already
            // names the action.
            Icon(Icons.Filled.Shuffle, null, modifier = Modifier.size(17.dp), tint = ink)
        }
        MText(
            text = if (loading) "换一批…" else "换一批",
            style = TalvetroType.segment,
            color = ink,
            maxLines = 1,
        )
    }
}

/**
 * The search button is the last child in both tab branches, so it always sits at the right edge.
 */
@Composable
private fun HomeTopBar(
    tab: HomeTab,
    onOpenDiscover: () -> Unit,
    onBackToFeed: () -> Unit,
    onOpenSearch: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = Sp.page, top = 6.dp, end = 8.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // On FEED, the weighted Spacer after the wordmark pushes the discover and search buttons
        // to the end. On EXPLORE, the Spacer comes after the title, so the back button and the
        // title sit left and only search is pushed right.
        if (tab == HomeTab.FEED) {
            // 品牌 wordmark「talvetro」，高 20dp。
            Image(
                painter = painterResource(R.drawable.logo_wordmark),
                contentDescription = "talvetro",
                modifier = Modifier.height(20.dp),
            )
            Spacer(Modifier.weight(1f))
            TopIconButton(
                icon = Icons.Outlined.Explore,
                desc = "发现",
                onClick = onOpenDiscover,
            )
        } else {
            TopIconButton(
                icon = Icons.AutoMirrored.Outlined.ArrowBack,
                desc = "返回首页",
                onClick = onBackToFeed,
            )
            Spacer(Modifier.width(4.dp))
            NeonTitle("发现")
            Spacer(Modifier.weight(1f))
        }
        TopIconButton(
            icon = Icons.Outlined.Search,
            desc = "搜索",
            onClick = onOpenSearch,
        )
    }
}

/**
 * A 40dp circular touch target wraps a 21dp icon. Clipping to CircleShape before clickable keeps
 * the ripple round, and desc becomes the icon's content description.
 */
@Composable
private fun TopIconButton(icon: ImageVector, desc: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // 顶栏导航图标用中性色 text2。
        Icon(icon, desc, modifier = Modifier.size(21.dp), tint = TalvetroColors.text2)
    }
}

/**
 * 分区胶囊：
 * - 选中：品牌色实底 + accentOn 前景。
 * - 未选中：透明底 + 主题色细边和前景。
 */
@Composable
private fun ChipRow(
    chips: List<Pair<String, String>>,
    current: String,
    onSelect: (String) -> Unit,
) {
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = Sp.page, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips are produced by index with no key, so each chip is identified by its position in
        // the list.
        items(chips.size) { idx ->
            val (slug, name) = chips[idx]
            // A chip is selected when its slug equals current. If no slug matches, no chip is
            // highlighted.
            val selected = slug == current
            val shape = TalvetroShape.chip
            // Clip comes first, so the background and the ripple follow the chip shape. The border
            // is added only when the chip is unselected, and padding after clickable makes the
            // padded chip the touch area.
            MText(
                text = name,
                style = TalvetroType.segment,
                color = when {
                    selected -> TalvetroColors.accentOn  // 选中：品牌底 + 反色前景
                    else -> TalvetroColors.accent        // 未选中：主题色前景
                },
                maxLines = 1,
                modifier = Modifier
                    .clip(shape)
                    .background(
                        when {
                            selected -> TalvetroColors.accent  // 选中：品牌色实底
                            else -> Color.Transparent        // 未选中：透明，靠主色边框和文字识别
                        },
                    )
                    .then(if (!selected) Modifier.neonBorder(width = 1.dp, shape = shape) else Modifier)
                    .clickable { onSelect(slug) }
                    .padding(horizontal = 14.dp, vertical = 7.dp),
            )
        }
    }
}

/** 瀑布流 —— staggered grid，2 列。
 *  点击 → onOpenPost；滚动接近底部 → onLoadMore。
 *  上边距 6dp，行列间距均为 Sp.cardGap。
 */
@Composable
private fun WaterfallList(
    items: List<PostItem>,
    loadingMore: Boolean,
    hasMore: Boolean,
    onOpenPost: (Long) -> Unit,
    onLoadMore: () -> Unit,
) {
    // Near-bottom detection drives paging. Both the view model and the footer flags decide what
    // actually loads.
    val gridState = rememberLazyStaggeredGridState()
    // 可见的最后一项接近末尾时加载下一页。
    LaunchedEffect(gridState, hasMore) {
        // Keyed on hasMore as well, so collection restarts whenever hasMore changes. The filter
        // passes when the last visible index is within three of the total: with 20 items, index 17
        // or higher calls onLoadMore. The total also counts a footer item, and the filter reads
        // neither hasMore nor loadingMore, so each new pair near the end calls onLoadMore again.
        snapshotFlow {
            val li = gridState.layoutInfo
            // Before anything is laid out, the index defaults to 0, and the total > 0 condition
            // keeps an empty grid from firing.
            val lastIdx = li.visibleItemsInfo.lastOrNull()?.index ?: 0
            lastIdx to li.totalItemsCount
        }
            .distinctUntilChanged()
            .filter { (lastIdx, total) -> total > 0 && lastIdx >= total - 3 }
            .collect { onLoadMore() }
    }
    LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Fixed(2),
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(start = 10.dp, top = 6.dp, end = 10.dp, bottom = 20.dp),
        verticalItemSpacing = Sp.cardGap,
        horizontalArrangement = Arrangement.spacedBy(Sp.cardGap),
    ) {
        // Items are keyed by cid, so existing cards keep their identity when pages are appended. A
        // cover aspect of zero or less falls back to 3/4, which is width over height: a 160dp wide
        // card then becomes about 213dp tall.
        items(items, key = { it.cid }) { p ->
            val ratio = p.cover.aspect.takeIf { it > 0 } ?: 3f / 4f
            MorandiCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(ratio)
                    .clickable { onOpenPost(p.cid) },
                palette = MorandiColorPalette(p.cid),
            ) {
                // Without an imagePath, the card shows only its palette and its title. The guide
                // overlay uses the same imagePath and draws above the image. remember runs in each
                // item's own composition, so each card keeps one compact style.
                if (p.cover.imagePath != null) {
                    WatermarkedImage(
                        imagePath = p.cover.imagePath,
                        opacity = 1f,
                        contentDescription = p.title,
                        modifier = Modifier.fillMaxSize(),
                    )
                    val guideStyle = remember { MarkdownGuideStyles.compact() }
                    MarkdownGuideOverlay(
                        imagePath = p.cover.imagePath,
                        opacity = TalvetroColors.watermarkDim,
                        modifier = Modifier.fillMaxSize(),
                        dim = false,
                        style = guideStyle,
                    )
                }
                // The title is drawn last, so it sits above the image and overlay, pinned to the
                // top-start corner. No maxLines is passed here.
                MorandiCardTitle(
                    title = p.title,
                    textAlign = TextAlign.Start,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 7.dp, end = 10.dp, top = 8.dp),
                )
            }
        }
        // 底部整行：加载中 / 已到底。
        if (loadingMore) {
            // Both footers span the full line, and the loading footer takes priority. The end
            // footer appears only when hasMore is false and at least one post exists.
            item(span = StaggeredGridItemSpan.FullLine) { waterfallLoadingFooter() }
        } else if (!hasMore && items.isNotEmpty()) {
            item(span = StaggeredGridItemSpan.FullLine) { waterfallEndFooter() }
        }
    }
}

/** 发现页满版网格 —— 3 列，点进图组详情。 */
@Composable
private fun GridList(
    items: List<PostItem>,
    loadingMore: Boolean,
    hasMore: Boolean,
    onOpenPost: (Long) -> Unit,
    onLoadMore: () -> Unit,
) {
    // Uses the same near-bottom check as WaterfallList, but with a threshold of four from the end:
    // with 30 items, a last visible index of 26 or higher fires. In the explore tab, onLoadMore is
    // a no-op.
    val gridState = rememberLazyGridState()
    LaunchedEffect(gridState, hasMore) {
        snapshotFlow {
            val li = gridState.layoutInfo
            (li.visibleItemsInfo.lastOrNull()?.index ?: 0) to li.totalItemsCount
        }
            .distinctUntilChanged()
            .filter { (lastVisible, total) -> total > 0 && lastVisible >= total - 4 }
            .collect { onLoadMore() }
    }
    // The grid has three fixed columns of square cells (aspectRatio 1), 2dp outer padding and
    // gridGap spacing in both directions.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(2.dp),
        verticalArrangement = Arrangement.spacedBy(Sp.gridGap),
        horizontalArrangement = Arrangement.spacedBy(Sp.gridGap),
    ) {
        items(items, key = { it.cid }) { p ->
            MorandiCard(
                modifier = Modifier
                    .aspectRatio(1f)
                    .clickable { onOpenPost(p.cid) },
                palette = MorandiColorPalette(p.cid),
            ) {
                if (p.cover.imagePath != null) {
                    WatermarkedImage(
                        imagePath = p.cover.imagePath,
                        opacity = 1f,
                        contentDescription = p.title,
                        modifier = Modifier.fillMaxSize(),
                    )
                    val guideStyle = remember { MarkdownGuideStyles.compact() }
                    MarkdownGuideOverlay(
                        imagePath = p.cover.imagePath,
                        opacity = TalvetroColors.watermarkDim,
                        modifier = Modifier.fillMaxSize(),
                        dim = false,
                        style = guideStyle,
                    )
                }
                // Titles are capped at two lines here, unlike the waterfall cards.
                MorandiCardTitle(
                    title = p.title,
                    textAlign = TextAlign.Start,
                    maxLines = 2,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 7.dp, end = 10.dp, top = 8.dp),
                )
            }
        }

        // Only a loading footer exists in this grid, and maxLineSpan stretches it across all three
        // columns. No end-of-list footer is ever added.
        if (loadingMore) {
            item(span = { GridItemSpan(maxLineSpan) }) { gridLoadingFooter() }
        }
    }
}
