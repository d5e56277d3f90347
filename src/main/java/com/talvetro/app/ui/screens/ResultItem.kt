/*
 * Draws one square search-result cell. A MorandiCard coloured by cid holds, when the post has a
 * cover, the cover image and a top scrim. Over these sit the title at the top left and the
 * sold-state and image-count badges at the bottom left. Tapping anywhere opens the post by cid.
 */
package com.talvetro.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.talvetro.app.data.model.PostItem
import com.talvetro.app.ui.components.CountBadge
import com.talvetro.app.ui.components.StateBadge
import com.talvetro.app.ui.theme.TalvetroColors

/** 搜索结果的一格：方形封面（没有封面时是配色底色）+ 标题 + 状态/图数角标，点击打开图组。 */
@Composable
fun ResultItem(post: PostItem, onOpenPost: (Long) -> Unit) {
    // The cover URL is null when the post has no cover or every size is blank. The cell then shows
    // only the palette colour.
    val cover = post.cover.imagePath
    MorandiCard(
        modifier = Modifier
            .aspectRatio(1f)
            .clickable { onOpenPost(post.cid) },
        palette = MorandiColorPalette(post.cid),
    ) {
        if (cover != null) {
            WatermarkedImage(
                imagePath = cover,
                opacity = 1f,
                contentDescription = post.title,
                modifier = Modifier.fillMaxSize(),
            )
            // Remembered so the same style object is reused across recompositions instead of being
            // rebuilt each time.
            val guideStyle = remember { MarkdownGuideStyles.compact() }
            MarkdownGuideOverlay(
                imagePath = cover,
                opacity = TalvetroColors.watermarkDim,
                modifier = Modifier.fillMaxSize(),
                dim = false,
                style = guideStyle,
            )
        }
        // Drawn after the cover and scrim, so it sits on top of them. maxLines 2 keeps long titles
        // from running into the badges.
        MorandiCardTitle(
            title = post.title,
            textAlign = TextAlign.Start,
            maxLines = 2,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 7.dp, end = 10.dp, top = 8.dp),
        )
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StateBadge(post.isSold, small = true)
            CountBadge(post.imageCount, small = true)
        }
    }
}
