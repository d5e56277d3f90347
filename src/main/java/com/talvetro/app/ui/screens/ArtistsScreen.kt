/*
 * Shows every artist as a scrollable grid of cover cards, driven by the state that
 * ArtistsViewModel exposes. The header shows loading progress or the total count. The body picks
 * one of four views: loading, error, empty, or the grid. Loading and error views replace the grid
 * only while no items have arrived. Tapping a card passes its TagItem to onPickArtist.
 */
package com.talvetro.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.talvetro.app.data.model.TagItem
import com.talvetro.app.ui.VmFactory
import com.talvetro.app.ui.artists.ArtistsViewModel
import com.talvetro.app.ui.components.EmptyState
import com.talvetro.app.ui.components.ErrorState
import com.talvetro.app.ui.components.LoadingRow
import com.talvetro.app.ui.theme.MText
import com.talvetro.app.ui.theme.MText3
import com.talvetro.app.ui.theme.TalvetroColors
import com.talvetro.app.ui.theme.TalvetroShape
import com.talvetro.app.ui.theme.TalvetroType
import com.talvetro.app.ui.theme.NeonTitle
import com.talvetro.app.ui.theme.Sp

/**
 * 全部艺人：竖向滚动的封面网格，点击某个艺人时回调 onPickArtist。
 */
@Composable
fun ArtistsScreen(
    onPickArtist: (TagItem) -> Unit,
    modifier: Modifier = Modifier,
    vm: ArtistsViewModel = viewModel(factory = VmFactory.factory),
) {
    // The state is collected only while the lifecycle is at least STARTED, and each new state
    // value triggers a recomposition.
    val s by vm.state.collectAsStateWithLifecycle()
    Column(modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Sp.page, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NeonTitle("全部艺人", Modifier.weight(1f))
            // Progress appears only once the total is known. For example, with 40 of 120 loaded it
            // reads "加载中 40/120". When total is 0 the header shows no count.
            if (s.loading && s.total > 0) {
                MText3("加载中 ${s.items.size}/${s.total}", TalvetroType.caption2)
            } else if (s.total > 0) {
                MText3("${s.total} 位", TalvetroType.caption2)
            }
        }
        when {
            // Branch order matters here. Because loading and error both require an empty list,
            // items that have already loaded stay visible while more load or after a later error.
            s.loading && s.items.isEmpty() -> LoadingRow("正在加载艺人…")
            // The non-null assertion holds because the condition has just checked error. Retry
            // calls loadAll again.
            s.error != null && s.items.isEmpty() -> ErrorState(s.error!!, onRetry = vm::loadAll)
            s.items.isEmpty() -> EmptyState("还没有艺人标签", icon = Icons.Outlined.Groups)
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(96.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = Sp.page, top = 0.dp, end = Sp.page, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Columns are adaptive with a 96dp minimum and 8dp spacing, so a 320dp content
                // width fits three. Keying by slug keeps scroll position and item state attached
                // to the same artist across updates. Slugs must be unique, because lazy layouts
                // reject duplicate keys.
                items(s.items, key = { it.slug }) { artist ->
                    ArtistCard(artist) { onPickArtist(artist) }
                }
            }
        }
    }
}

/** 艺人卡：1:1 封面 + 名字 + 数量，点击触发 onClick。 */
@Composable
private fun ArtistCard(item: TagItem, onClick: () -> Unit) {
    // Clipping comes before background and clickable so the fill and ripple follow the card shape.
    // The padding is applied last, which makes it inner spacing.
    Column(
        Modifier
            .clip(TalvetroShape.card)
            .background(TalvetroColors.surface)
            .border(1.dp, TalvetroColors.line, TalvetroShape.card)
            .clickable(onClick = onClick)
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The square cover takes the card's full width, so its height follows the column width.
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f)
                .clip(TalvetroShape.thumb).background(TalvetroColors.surface2),
            contentAlignment = Alignment.Center,
        ) {
            // Copying cover into a local val lets the null check smart-cast it.
            val cover = item.cover
            if (cover != null && (cover.thumb.isNotBlank() || cover.medium.isNotBlank())) {
                // This uses the medium URL and falls back to thumb. The condition above guarantees
                // that at least one of them is non-blank.
                AsyncImage(
                    model = cover.medium.ifBlank { cover.thumb },
                    contentDescription = item.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // 无封面 → 首字母
                MText(
                    item.name.take(1),
                    TalvetroType.pageTitle, maxLines = 1,
                )
            }
        }
        // Long names are cut to one line with an ellipsis, and the count below is suffixed with 组.
        MText(item.name, TalvetroType.segment, maxLines = 1, overflow = TextOverflow.Ellipsis)
        MText3("${item.count} 组", TalvetroType.caption2, maxLines = 1)
    }
}
