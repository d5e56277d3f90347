/*
 * Supplies the theme's neon look: a two-colour gradient taken from TalvetroColors, modifier
 * extensions that add a coloured shadow glow or a gradient border, a canvas routine that paints a
 * top light band over a faint grid, and a page title with a gradient bar. The same gradient list
 * is the default for the border and fills the title bar, so changing it restyles both.
 */
package com.talvetro.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 霓虹渐变色组 */
val NeonGradient: List<Color> = listOf(TalvetroColors.accent, TalvetroColors.accent2)

/** 在元素外侧叠一圈发光（霓虹辉光） */
fun Modifier.neonGlow(
    color: Color,
    radius: Dp = 12.dp,
    shape: Shape = RoundedCornerShape(50),
): Modifier = this.shadow(radius, shape, clip = false, ambientColor = color, spotColor = color)

/** 霓虹描边（默认使用 [NeonGradient] 线性渐变） */
fun Modifier.neonBorder(
    colors: List<Color> = NeonGradient,
    width: Dp = 1.dp,
    shape: Shape = RoundedCornerShape(50),
): Modifier = this.border(width, Brush.linearGradient(colors), shape)

/**
 * 背景：顶部赛博地平线光带 + 轻网格。
 */
fun DrawScope.drawCyberBackdrop() {
    // The band covers the top 42% of the canvas and fades to transparent at its lower edge, so on
    // a 1000px-tall canvas it ends at 420px.
    val bandH = size.height * 0.42f
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(
                TalvetroColors.accent.copy(alpha = 0.10f),
                TalvetroColors.accent2.copy(alpha = 0.05f),
                Color.Transparent,
            ),
            startY = 0f,
            endY = bandH,
        ),
        size = Size(size.width, bandH),
    )
    // The step is converted to pixels first, so grid spacing follows screen density: at density
    // 2.5, 46dp is 115px.
    val step = 46.dp.toPx()
    val grid = TalvetroColors.accent.copy(alpha = 0.04f)
    val sw = 1.dp.toPx()
    var x = 0f
    // The loop runs up to and including the far edge. At 115px steps on a 460px width this gives
    // lines at 0, 115, 230, 345 and 460. A zero width still draws one line at 0.
    while (x <= size.width) {
        drawLine(grid, Offset(x, 0f), Offset(x, size.height), strokeWidth = sw)
        x += step
    }
    var y = 0f
    while (y <= size.height) {
        drawLine(grid, Offset(0f, y), Offset(size.width, y), strokeWidth = sw)
        y += step
    }
}

/** 页面级标题：左侧一根渐变竖条 + 标题字 */
@Composable
fun NeonTitle(text: String, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The bar is clipped before its background is drawn, so the gradient takes the 2dp rounded
        // corners.
        Box(
            Modifier
                .width(3.dp)
                .height(17.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(Brush.verticalGradient(NeonGradient)),
        )
        Spacer(Modifier.width(9.dp))
        MText(text, TalvetroType.pageTitle, maxLines = 1)
    }
}
