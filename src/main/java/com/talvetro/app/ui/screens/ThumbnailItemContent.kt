/*
 * Draws one 50 dp, cropped, Coil-loaded thumbnail for the viewer's strip. Tapping it passes its
 * own position to the view model's setIndex. The shared viewer state then changes its index, and
 * the border follows that index.
 */
package com.talvetro.app.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.talvetro.app.data.model.PostImage
import com.talvetro.app.ui.theme.TalvetroColors
import com.talvetro.app.ui.theme.TalvetroShape
import com.talvetro.app.ui.viewer.ViewerUiState
import com.talvetro.app.ui.viewer.ViewerViewModel

/** One entry of the viewer's thumbnail strip; the current image gets an accent border. */
@Composable
internal fun LazyItemScope.ThumbnailItemContent(
    images: List<PostImage>,
    vm: ViewerViewModel,
    state: State<ViewerUiState>,
    index: Int,
) {
    // Reading state.value here ties this item to the viewer state, so a move from index 2 to 3
    // takes the border off item 2 and puts it on item 3.
    val isCurrent = index == state.value.index
    // index must be a valid position in images. Clipping comes before clickable, so the tap ripple
    // stays inside the thumb shape.
    AsyncImage(
        model = stripUrl(images[index]),
        contentDescription = null,
        modifier = Modifier
            .size(50.dp)
            .clip(TalvetroShape.thumb)
            .border(2.dp, if (isCurrent) TalvetroColors.accent else Color.Transparent, TalvetroShape.thumb)
            .clickable { vm.setIndex(index) },
        contentScale = ContentScale.Crop,
    )
}
