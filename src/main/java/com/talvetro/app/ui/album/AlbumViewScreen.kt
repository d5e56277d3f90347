/*
 * Opens an album by uid and shows its images in a swipeable pager. A thumbnail strip sits below
 * the pager. While the screen is composed, the window is marked secure. The view model holds the
 * detail and the loading, password and error flags, plus maps keyed by image uid for decoded
 * bitmaps, pending work, per-image errors and thumbnails. Once the album has images, the pager
 * reports each settled page to vm.goTo, and the screen only reads those maps back.
 */
package com.talvetro.app.ui.album

import android.app.Activity
import android.view.WindowManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.talvetro.app.data.model.AlbumImage
import com.talvetro.app.ui.components.EmptyState
import com.talvetro.app.ui.components.ErrorState
import com.talvetro.app.ui.components.LoadingRow
import com.talvetro.app.ui.screens.ScreenHeader
import com.talvetro.app.ui.theme.MText
import com.talvetro.app.ui.theme.MText2
import com.talvetro.app.ui.theme.MText3
import com.talvetro.app.ui.theme.Sp
import com.talvetro.app.ui.theme.TalvetroColors
import com.talvetro.app.ui.theme.TalvetroShape
import com.talvetro.app.ui.theme.TalvetroType
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * 相册大图浏览：需要时先输访问密码，再左右滑看解密后的原图。
 * 显示期间窗口标记为安全（禁截图、禁录屏），也不提供保存。
 */
@Composable
fun AlbumViewScreen(
    albumUid: String,
    albumTitle: String,
    onBack: () -> Unit,
    vm: AlbumViewerViewModel = viewModel(),
) {
    // Keyed on albumUid, so navigating to another album reopens it at index 0. Recomposing with
    // the same uid does not reopen.
    LaunchedEffect(albumUid) { vm.open(albumUid, 0) }

    // FLAG_SECURE is added while this screen is in composition and cleared when it leaves.
    val context = LocalContext.current
    DisposableEffect(context) {
        // If the context is not an Activity, window is null. No flag is then set or cleared.
        val window = (context as? Activity)?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }

    val d = vm.detail
    Column(modifier = Modifier.fillMaxSize()) {
        // Uses the detail's title when it is non-blank. Before the detail arrives, or when its
        // title is blank, the title passed in is shown.
        ScreenHeader(d?.title?.ifBlank { albumTitle } ?: albumTitle, onBack = onBack)
        // The first true branch wins. While loading, nothing else shows, and the password form
        // takes precedence over any error.
        when {
            vm.loading -> LoadingRow()
            vm.needPassword -> PasswordForm(vm.passwordError, vm::submitPassword)
            // Retry reopens from page 0, not from the page last viewed.
            vm.error != null -> ErrorState(vm.error!!, onRetry = { vm.open(albumUid, 0) })
            // Before the first open has started there is nothing to show yet.
            d == null -> LoadingRow()
            // The detail loaded but lists no images.
            d.images.isEmpty() -> EmptyState("这个相册还没有图片")
            else -> AlbumPager(d.images, vm)
        }
    }
}

/** 访问密码输入：提交后由 vm 重新打开相册，密码错误显示在按钮下方。 */
@Composable
private fun PasswordForm(error: String?, onSubmit: (String) -> Unit) {
    // The typed password lives only while the form is composed. If the screen switches to another
    // branch, such as LoadingRow, the text is discarded.
    var pw by remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MText2("这个相册需要访问密码", TalvetroType.body)
        Spacer(Modifier.size(14.dp))
        OutlinedTextField(
            value = pw,
            onValueChange = { pw = it },
            modifier = Modifier.fillMaxWidth(),
            label = { MText3("访问密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            shape = TalvetroShape.field,
        )
        Spacer(Modifier.size(14.dp))
        // Submits whatever is typed, including an empty string. Checking it is left to onSubmit.
        Button(onClick = { onSubmit(pw) }) {
            MText("进入", TalvetroType.segment, color = TalvetroColors.accentOn)
        }
        // The spacer and message are added only when there is an error, so the layout does not
        // reserve space otherwise.
        if (error != null) {
            Spacer(Modifier.size(10.dp))
            MText(error, TalvetroType.caption, color = TalvetroColors.sold)
        }
    }
}

/**
 * 大图分页 + 页码 + 缩略图条。停稳的页交给 vm.goTo，由它解密当前页和左右各一页。
 */
@Composable
private fun AlbumPager(images: List<AlbumImage>, vm: AlbumViewerViewModel) {
    // The page count lambda reads images.size, and the initial page 0 matches the index that open
    // was called with.
    val pager = rememberPagerState(initialPage = 0, pageCount = { images.size })
    val scope = rememberCoroutineScope()

    LaunchedEffect(pager) {
        // settledPage changes only after a swipe or animation has come to rest, so goTo is not
        // called for pages passed mid-fling. The first emission is page 0, so goTo(0) runs as soon
        // as the pager appears.
        snapshotFlow { pager.settledPage }.distinctUntilChanged().collect { vm.goTo(it) }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
                val uid = images[page].uid
                val bmp = vm.bitmaps[uid]
                val err = vm.errors[uid]
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // A bitmap wins over the pending spinner, and the spinner wins over an error.
                    // When none of the three is set for the uid, the page stays blank.
                    when {
                        bmp != null -> Image(
                            bmp.asImageBitmap(),
                            contentDescription = "第 ${page + 1} 张",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                        vm.pending[uid] == true -> CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = TalvetroColors.accent,
                            strokeWidth = 2.dp,
                        )
                        err != null -> MText3(err, TalvetroType.body)
                    }
                }
            }
            // Uses currentPage, which changes mid-swipe, unlike settledPage fed to goTo. For
            // example, index 2 of 5 images reads "3 / 5".
            MText2(
                "${pager.currentPage + 1} / ${images.size}",
                TalvetroType.caption,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 10.dp)
                    .clip(TalvetroShape.chip)
                    .background(TalvetroColors.surface.copy(alpha = 0.85f))
                    .padding(horizontal = 10.dp, vertical = 3.dp),
            )
        }

        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = Sp.page, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keyed by uid. A tap animates the pager, and when that animation settles, the flow
            // above calls goTo for the tapped page.
            itemsIndexed(images, key = { _, img -> img.uid }) { i, img ->
                val thumb = vm.thumbs[img.uid]
                // The border is highlighted from currentPage, so it moves along during a swipe.
                val current = i == pager.currentPage
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(TalvetroShape.thumb)
                        .background(TalvetroColors.skeleton)
                        .border(
                            1.dp,
                            if (current) TalvetroColors.accent else TalvetroColors.line,
                            TalvetroShape.thumb,
                        )
                        .clickable { scope.launch { pager.animateScrollToPage(i) } },
                ) {
                    // Without a thumbnail, only the skeleton background and border are drawn.
                    if (thumb != null) {
                        Image(
                            thumb.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
        }
    }
}
