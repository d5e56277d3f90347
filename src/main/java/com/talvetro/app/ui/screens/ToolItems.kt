/*
 * Draws list rows for the favourites and history lists. Both share a 56dp cover thumbnail, a title
 * of up to two lines and page padding, and a tap on the row opens the post by cid. A favourite row
 * adds a sold badge, an image count and a heart that removes the entry through FavoritesViewModel.
 * A history row adds the viewing time, formatted with the caller's SimpleDateFormat.
 */
package com.talvetro.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.talvetro.app.data.local.FavoriteEntity
import com.talvetro.app.data.local.HistoryEntity
import com.talvetro.app.ui.components.StateBadge
import com.talvetro.app.ui.theme.MText
import com.talvetro.app.ui.theme.MText3
import com.talvetro.app.ui.theme.Sp
import com.talvetro.app.ui.theme.TalvetroColors
import com.talvetro.app.ui.theme.TalvetroShape
import com.talvetro.app.ui.theme.TalvetroType
import com.talvetro.app.ui.tools.FavoritesViewModel
import java.text.SimpleDateFormat
import java.util.Date

/** 收藏行：封面缩略图 + 标题 + 状态/张数，点击打开图组；右侧心形取消收藏。 */
@Composable
fun FavoriteItem(fav: FavoriteEntity, onOpenPost: (Long) -> Unit, vm: FavoritesViewModel) {
    // clickable comes before padding, so the whole padded row, edge to edge, responds to a tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpenPost(fav.cid) }
            .padding(horizontal = Sp.page, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        RowThumb(fav.coverThumb, fav.title)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            MText(fav.title, TalvetroType.rowTitle, maxLines = 2)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only the exact state string "sold" shows as sold. Any other value, including an
                // empty one, shows as not sold.
                StateBadge(fav.state == "sold", small = true)
                MText3("${fav.imageCount} 张", TalvetroType.caption)
            }
        }
        // The heart has its own clickable inside the row's. A tap on it is consumed there and
        // calls vm.remove, so it does not also open the post.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .clickable { vm.remove(fav.cid) },
            contentAlignment = Alignment.Center,
        ) {
            // The heart is always filled, since every row in this list is a favourite. The content
            // description names the action the tap performs.
            Icon(Icons.Filled.Favorite, contentDescription = "取消收藏", modifier = Modifier.size(20.dp), tint = TalvetroColors.sold)
        }
    }
}

/** 历史行：封面缩略图 + 标题 + 浏览时间，点击打开图组。 */
@Composable
fun HistoryItem(h: HistoryEntity, fmt: SimpleDateFormat, onOpenPost: (Long) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpenPost(h.cid) }
            .padding(horizontal = Sp.page, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        RowThumb(h.coverThumb, h.title)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            MText(h.title, TalvetroType.rowTitle, maxLines = 2)
            // viewedAt is passed to Date as milliseconds since the epoch.
            MText3("浏览于 " + fmt.format(Date(h.viewedAt)), TalvetroType.caption)
        }
    }
}

/** 行首 56dp 方形缩略图；地址为空时只留底色。 */
@Composable
private fun RowThumb(url: String, title: String) {
    // A blank URL becomes a null model, so Coil loads nothing and only the clipped surface2
    // background shows.
    AsyncImage(
        model = url.ifBlank { null },
        contentDescription = title,
        modifier = Modifier
            .size(56.dp)
            .clip(TalvetroShape.thumb)
            .background(TalvetroColors.surface2),
        contentScale = ContentScale.Crop,
    )
}
