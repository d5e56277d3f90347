/*
 * Shows a post's images full screen. It collects ViewerViewModel's state and favourite flag with
 * lifecycle awareness, and shows each one-off message as a toast. A top bar is followed by one
 * body state: loading, error, empty or the image set. The pager and the view model's index stay in
 * step in both directions: a settled swipe calls setIndex, and an index change from elsewhere
 * animates the pager. Each page zooms and pans through pinchToZoom, and the action chips start
 * single or batch downloads.
 */
package com.talvetro.app.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.talvetro.app.data.model.PostImage
import com.talvetro.app.ui.VmFactory
import com.talvetro.app.ui.components.CountBadge
import com.talvetro.app.ui.components.EmptyState
import com.talvetro.app.ui.components.ErrorState
import com.talvetro.app.ui.components.LoadingRow
import com.talvetro.app.ui.components.StateBadge
import com.talvetro.app.ui.components.pinchToZoom
import com.talvetro.app.ui.theme.MText
import com.talvetro.app.ui.theme.Sp
import com.talvetro.app.ui.theme.TalvetroColors
import com.talvetro.app.ui.theme.TalvetroShape
import com.talvetro.app.ui.theme.TalvetroType
import com.talvetro.app.ui.viewer.ViewerViewModel

/**
 * 组图查看页：顶栏（返回、标题、状态、收藏），可缩放的大图翻页，保存按钮与缩略图条。
 * ViewModel 取自当前导航条目，其参数里带 "cid"。
 */
@Composable
fun ViewerScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    vm: ViewerViewModel = viewModel(factory = VmFactory.factory),
) {
    // The State object itself is kept for ThumbnailItemContent, which reads it per item.
    val stateAsState = vm.state.collectAsStateWithLifecycle()
    // A snapshot of the current value, used for everything that is read once per composition.
    val state = stateAsState.value
    val isFavorite by vm.isFavorite.collectAsStateWithLifecycle()
    val ctx = LocalContext.current

    // Each message is shown once, then cleared in the view model.
    LaunchedEffect(state.message) {
        // A null message does nothing. consumeMessage runs only after the toast has been shown.
        val msg = state.message ?: return@LaunchedEffect
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
        vm.consumeMessage()
    }

    Column(modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Sp.page, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, "返回",
                Modifier.size(22.dp).clickable(onClick = onBack), tint = TalvetroColors.text2,
            )
            // The title is empty until the detail has loaded. The badges and favourite toggle
            // appear only after that.
            MText(state.detail?.title.orEmpty(), TalvetroType.pageTitle, Modifier.weight(1f), maxLines = 1)
            if (state.detail != null) {
                StateBadge(state.isSold)
                CountBadge(state.images.size)
                // The icon, its description and its tint all flip together with isFavorite. The
                // tap goes to the view model, and the icon updates when the flag's flow emits.
                Icon(
                    if (isFavorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                    if (isFavorite) "取消收藏" else "收藏",
                    Modifier.size(24.dp).clickable { vm.toggleFavorite() },
                    tint = if (isFavorite) TalvetroColors.accent else TalvetroColors.text2,
                )
            }
        }
        val error = state.error
        when {
            // The order matters: a load in progress hides any old error, and an error hides the
            // empty notice.
            state.loading -> LoadingRow()
            error != null -> ErrorState(error, vm::load)
            state.images.isEmpty() -> EmptyState("这组图没有图片")
            else -> {
                val images = state.images
                // initialPage is used only when the pager state is first created. The page count
                // reads stateAsState.value rather than the captured images, so it follows the
                // latest list.
                val pagerState = rememberPagerState(initialPage = state.index) { stateAsState.value.images.size }
                // Swiping: the settled page becomes the view model's index.
                LaunchedEffect(pagerState) {
                    // The first emission is the initial page, which already equals state.index.
                    // After that, each page the pager comes to rest on is passed to setIndex.
                    snapshotFlow { pagerState.settledPage }.collect { vm.setIndex(it) }
                }
                // Index changed elsewhere (thumbnail tap): the pager follows.
                LaunchedEffect(state.index) {
                    // The guard stops a loop: after a swipe sets the index, settledPage already
                    // matches it. For example, index 4 while settled on 1 animates to 4, then
                    // setIndex(4) changes nothing.
                    if (pagerState.settledPage != state.index) pagerState.animateScrollToPage(state.index)
                }
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                ) { page ->
                    ZoomableImage(images[page], page, pagerState)
                }
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = Sp.page, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    ActionChip("保存", vm::downloadCurrent)
                    val progress = state.batchProgress
                    // batchProgress is a done/total pair. For example, (3, 10) reads "保存中 3/10",
                    // and null shows "全部保存".
                    ActionChip(
                        if (progress != null) "保存中 ${progress.first}/${progress.second}" else "全部保存",
                        vm::downloadAll,
                    )
                }
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = Sp.page, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Items are addressed by position with no key, so each thumbnail is identified
                    // by its index in images.
                    items(images.size) { i -> ThumbnailItemContent(images, vm, stateAsState, i) }
                }
            }
        }
    }
}

/**
 * One pager page: pinch to zoom, drag to pan while zoomed. Scale and offset live with the page
 * and go back to 1 / zero once another page has settled.
 */
@Composable
private fun ZoomableImage(image: PostImage, page: Int, pagerState: PagerState) {
    // Zoom state is remembered per page composable. When the pager drops a page from composition,
    // its scale and offset are lost as well.
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    LaunchedEffect(pagerState.settledPage) {
        // Only pages other than the settled one reset. For example, page 2 zoomed to 3x goes back
        // to 1 and zero once page 3 settles, if it is still composed.
        if (pagerState.settledPage != page) {
            scale = 1f
            offset = Offset.Zero
        }
    }
    // Scale is clamped to 1..5: a request of 2 × 3 = 6 becomes 5, and 0.8 becomes 1, which also
    // re-centres the image. At scale 1, a single finger is left unconsumed, so the pager still
    // swipes; above 1 it pans instead.
    Box(
        Modifier.fillMaxSize().pinchToZoom(
            scale = { scale },
            onScale = { s ->
                scale = s.coerceIn(1f, 5f)
                if (scale == 1f) offset = Offset.Zero
            },
            onPan = { d -> offset += d },
        ),
        contentAlignment = Alignment.Center,
    ) {
        // Tries the large, then medium, then origin URL. A blank alt gives no content description.
        AsyncImage(
            model = image.large.ifBlank { image.medium }.ifBlank { image.origin },
            contentDescription = image.alt.ifBlank { null },
            modifier = Modifier.fillMaxSize().graphicsLayer {
                // graphicsLayer changes only how the image is drawn, scaling around its centre, so
                // the layout size and the pager page stay the same.
                scaleX = scale
                scaleY = scale
                translationX = offset.x
                translationY = offset.y
            },
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * A pill-shaped text button. The clip comes before background, border and clickable, so all three
 * follow the chip shape, and padding comes after clickable, so the padded area is tappable.
 */
@Composable
private fun ActionChip(text: String, onClick: () -> Unit) {
    Box(
        Modifier
            .clip(TalvetroShape.chip)
            .background(TalvetroColors.surface2)
            .border(1.dp, TalvetroColors.line, TalvetroShape.chip)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        MText(text, TalvetroType.segment, maxLines = 1)
    }
}
