/*
 * Building blocks for post cards. A colour palette is chosen from a post's cid, and a clipped card
 * box passes the palette's text colour down through LocalContentColor. There is also a Coil cover
 * image, a top-down scrim that keeps titles readable, and a shadowed title. A caller stacks them
 * inside MorandiCard: image, then overlay, then title, so each draws over the one before.
 */
package com.talvetro.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign

import coil.compose.AsyncImage

import com.talvetro.app.ui.theme.MText
import com.talvetro.app.ui.theme.TalvetroColors
import com.talvetro.app.ui.theme.TalvetroShape
import com.talvetro.app.ui.theme.TalvetroType

/** 莫兰迪低饱和色，偏暗，放在深色界面里不跳。 */
private val morandiTones = listOf(
    Color(0xFF5E6A71),
    Color(0xFF6B5E62),
    Color(0xFF5F6B5E),
    Color(0xFF6E6455),
    Color(0xFF5A5F73),
    Color(0xFF735E5A),
    Color(0xFF56696A),
    Color(0xFF665F70),
)

/** 按 cid 取的卡片配色：底色 + 在底色上读得清的字色。 */
class MorandiColorPalette(cid: Long) {
    // mod, unlike %, never returns a negative value, so any cid maps into the list. For example,
    // cid 10 gives index 2, and cid -3 gives index 5.
    val background: Color = morandiTones[cid.mod(morandiTones.size)]
    // The near-black text colour is used only when the background's luminance exceeds 0.5.
    // Otherwise the theme's light text colour is used.
    val content: Color = if (background.luminance() > 0.5f) Color(0xFF1E1E1E) else TalvetroColors.text
}

/** 卡片：裁成卡片圆角、铺配色底色的 Box；内容里的 LocalContentColor 是配色的字色。 */
@Composable
fun MorandiCard(
    modifier: Modifier = Modifier,
    palette: MorandiColorPalette,
    content: @Composable BoxScope.() -> Unit,
) {
    // The clip comes before the background, so the fill and every child are cut to the card's
    // rounded shape.
    Box(
        modifier = modifier
            .clip(TalvetroShape.card)
            .background(palette.background),
    ) {
        // Children that read LocalContentColor, such as MorandiCardTitle, pick up the palette's
        // text colour without it being passed to them.
        CompositionLocalProvider(LocalContentColor provides palette.content) { content() }
    }
}

/** 卡片封面：Coil 按 URL 加载，裁切铺满，按 [opacity] 绘制。 */
@Composable
fun WatermarkedImage(
    imagePath: String?,
    opacity: Float,
    contentDescription: String?,
    modifier: Modifier = Modifier,
) {
    // A null imagePath gives Coil no model, so nothing is drawn and the card's background shows
    // through.
    AsyncImage(
        model = imagePath,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = ContentScale.Crop,
        alpha = opacity,
    )
}

/** 封面遮罩样式：遮罩颜色，和从顶部往下盖住的高度比例。 */
class MarkdownGuideStyle(val scrim: Color, val heightFraction: Float)

/**
 * Each call builds a new style, so callers remember it to keep one instance across recompositions.
 */
object MarkdownGuideStyles {
    /** 卡片尺寸：黑色遮罩盖住上半部。 */
    fun compact(): MarkdownGuideStyle = MarkdownGuideStyle(scrim = Color.Black, heightFraction = 0.5f)
}

/**
 * 盖在封面上的遮罩：从顶部向下淡出的渐变，顶端强度为 [opacity]，让卡片顶部的标题读得清。
 * [dim] 为真时整张卡再压暗一半强度。没有封面时不画。
 */
@Composable
fun MarkdownGuideOverlay(
    imagePath: String?,
    opacity: Float,
    modifier: Modifier = Modifier,
    dim: Boolean,
    style: MarkdownGuideStyle,
) {
    // With no cover there is nothing to darken, so the title sits on the plain palette colour.
    if (imagePath == null) return
    Canvas(modifier) {
        // The full-card dim is drawn first, at half of opacity, and the gradient is layered over
        // it.
        if (dim) drawRect(style.scrim.copy(alpha = opacity / 2))
        // For example, a 300px-tall card with heightFraction 0.5 gets a gradient over its top
        // 150px. It fades from the scrim colour at opacity alpha to fully transparent.
        val h = size.height * style.heightFraction
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(style.scrim.copy(alpha = opacity), Color.Transparent),
                startY = 0f,
                endY = h,
            ),
            size = Size(size.width, h),
        )
    }
}

/** 卡片标题：用卡片的字色，带一层淡阴影，压在封面上也读得清。 */
@Composable
fun MorandiCardTitle(
    title: String,
    textAlign: TextAlign,
    maxLines: Int = 3,
    modifier: Modifier = Modifier,
) {
    // The colour is read from LocalContentColor, so outside a MorandiCard it falls back to
    // whatever content colour is in scope.
    MText(
        text = title,
        style = TalvetroType.segment.copy(
            textAlign = textAlign,
            shadow = Shadow(color = Color.Black.copy(alpha = 0.5f), blurRadius = 4f),
        ),
        modifier = modifier,
        color = LocalContentColor.current,
        maxLines = maxLines,
    )
}
