/*
 * Shows the album list. On entering, it asks the view model to load, then reads the view model's
 * loading, error and albums to pick one of four states: a spinner, an error with retry, an empty
 * notice or the list itself. Each row passes its album to onAlbumClick, and the header's back goes
 * to onBack.
 */
package com.talvetro.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Collections
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.talvetro.app.data.model.AlbumItem
import com.talvetro.app.ui.components.EmptyState
import com.talvetro.app.ui.components.ErrorState
import com.talvetro.app.ui.components.LoadingRow
import com.talvetro.app.ui.screens.ScreenHeader
import com.talvetro.app.ui.theme.MText
import com.talvetro.app.ui.theme.MText2
import com.talvetro.app.ui.theme.Sp
import com.talvetro.app.ui.theme.TalvetroColors
import com.talvetro.app.ui.theme.TalvetroShape
import com.talvetro.app.ui.theme.TalvetroType

/**
 * 秘密花园相册列表：进入时加载，点一行打开该相册。
 */
@Composable
fun AlbumListScreen(
    onAlbumClick: (AlbumItem) -> Unit,
    onBack: () -> Unit,
    vm: AlbumListViewModel = viewModel(),
) {
    // Keyed on Unit, so load runs once each time the screen enters composition and not on
    // recomposition; leaving and coming back loads again.
    LaunchedEffect(Unit) { vm.load() }

    Column(modifier = Modifier.fillMaxSize()) {
        ScreenHeader("秘密花园", onBack = onBack)
        // Loading and error replace the list only while it is empty, so a reload keeps the albums
        // already shown.
        when {
            // The branches are checked in order and the first true one wins. A spinner shows only
            // for a first load with nothing on screen.
            vm.loading && vm.albums.isEmpty() -> LoadingRow()
            // The retry button calls the same load as the first entry. An error that comes while
            // albums are present is not shown here at all.
            vm.error != null && vm.albums.isEmpty() -> ErrorState(vm.error!!, vm::load)
            // Reached only when the view model is neither loading nor holding an error, so this
            // means the server answered with no albums.
            vm.albums.isEmpty() -> EmptyState("还没有相册", icon = Icons.Outlined.Collections)
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = Sp.page, top = 0.dp, end = Sp.page, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Rows are keyed by uid, so they keep their identity when a reload changes the
                // order. LazyColumn requires the keys to be unique.
                items(vm.albums, key = { it.uid }) { album ->
                    AlbumRow(album, onClick = { onAlbumClick(album) })
                }
            }
        }
    }
}

/** 一个相册：标题、备注（有才显示）和张数。 */
@Composable
private fun AlbumRow(album: AlbumItem, onClick: () -> Unit) {
    // The clip comes before background and clickable, so both the fill and the touch ripple follow
    // the field shape. The padding comes after clickable, so the padded area is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(TalvetroShape.field)
            .background(TalvetroColors.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // weight(1f) gives the text column all the width left over, which keeps the count and
        // arrow at the far end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            MText(album.title, TalvetroType.rowTitle, maxLines = 1)
            // A null or blank note is skipped entirely rather than drawn as an empty line.
            if (!album.note.isNullOrBlank()) MText2(album.note, TalvetroType.caption2, maxLines = 2)
        }
        MText2("${album.count} 张", TalvetroType.caption)
        MText2("›", TalvetroType.body)
    }
}
