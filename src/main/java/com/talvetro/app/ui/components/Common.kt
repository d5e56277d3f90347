/*
 * Stateless Compose building blocks for list and detail screens: small overlay badges for sale
 * state and image count, plus full-width placeholders for empty, loading and failed content. Each
 * composable only reads colors, shapes and text styles from the theme objects and takes the
 * caller's modifier as its outermost layer. No state is kept or shared, so they can be placed in
 * any order.
 */
package com.talvetro.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.talvetro.app.ui.theme.TalvetroColors
import com.talvetro.app.ui.theme.TalvetroShape
import com.talvetro.app.ui.theme.TalvetroType
import com.talvetro.app.ui.theme.MText
import com.talvetro.app.ui.theme.MText3

@Composable
fun StateBadge(isSold: Boolean, modifier: Modifier = Modifier, small: Boolean = false) {
    // The small variant swaps the theme badge shape for fixed 4dp corners and narrows horizontal
    // padding from 7dp to 4dp with a smaller text style; CountBadge follows the same sizing rule.
    val shape = if (small) RoundedCornerShape(4.dp) else TalvetroShape.badge
    val bg = if (isSold) TalvetroColors.sold else TalvetroColors.onSale
    val label = if (isSold) "已出" else "在售"
    // Clip comes before background so the fill is cut to the shape, the border reuses that shape,
    // and padding comes last so the label sits inside the border.
    Box(
        modifier = modifier
            .clip(shape)
            .background(bg.copy(alpha = 0.92f))
            .border(0.5.dp, Color.White.copy(alpha = 0.28f), shape)
            .padding(horizontal = if (small) 4.dp else 7.dp, vertical = 3.dp),
    ) {
        MText(
            label,
            if (small) TalvetroType.badgeSmall else TalvetroType.badge,
            color = Color.White,
            maxLines = 1,
        )
    }
}

@Composable
fun CountBadge(count: Int, modifier: Modifier = Modifier, small: Boolean = false) {
    val shape = if (small) RoundedCornerShape(4.dp) else TalvetroShape.badge
    // Unlike StateBadge, the fill is a fixed translucent dark color rather than a theme color,
    // with only the border tinted by the accent.
    Box(
        modifier = modifier
            .clip(shape)
            .background(Color(0xCC05070F))
            .border(0.5.dp, TalvetroColors.accent.copy(alpha = 0.45f), shape)
            .padding(horizontal = if (small) 4.dp else 7.dp, vertical = 3.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative with no content description, so accessibility services read
            // only the number.
            Icon(
                Icons.Outlined.Image,
                contentDescription = null,
                modifier = Modifier.size(if (small) 9.dp else 11.dp),
                tint = Color.White,
            )
            // The count is shown through toString with no cap, so 0, negative or very large values
            // appear exactly as given.
            MText(
                count.toString(),
                if (small) TalvetroType.badgeSmall else TalvetroType.badge,
                color = Color.White,
                maxLines = 1,
            )
        }
    }
}

@Composable
fun EmptyState(
    title: String,
    subtitle: String? = null,
    icon: ImageVector = Icons.Outlined.Image,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(38.dp), tint = TalvetroColors.text3)
        Spacer(Modifier.size(12.dp))
        MText3(title, TalvetroType.body)
        // The subtitle and its spacer appear only for a non-null subtitle; an empty string still
        // adds the 6dp gap.
        if (subtitle != null) {
            Spacer(Modifier.size(6.dp))
            MText3(subtitle, TalvetroType.caption)
        }
    }
}

@Composable
fun LoadingRow(text: String = "加载中…", modifier: Modifier = Modifier) {
    // The text is centered in a full-width box with 32dp vertical padding, so the row keeps its
    // height even for short text.
    Box(modifier = modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
        MText3(text)
    }
}

@Composable
fun ErrorState(message: String, onRetry: (() -> Unit)? = null, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // The heading is fixed and the caller's message appears beneath it as a caption.
        MText3("加载失败", TalvetroType.body)
        Spacer(Modifier.size(6.dp))
        MText3(message, TalvetroType.caption)
        // The retry button appears only when a callback is passed; without one the error is
        // display-only.
        if (onRetry != null) {
            Spacer(Modifier.size(14.dp))
            TextButton(onClick = onRetry, content = { MText("重试") })
        }
    }
}
