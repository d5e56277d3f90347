/*
 * Wraps Material 3 Text in three token-styled variants: MText lets the caller choose color and
 * overflow, while MText2 and MText3 pin the color to TalvetroColors.text2 and text3 and always
 * ellipsize.
 */
package com.talvetro.app.ui.theme

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

// Token-styled text wrappers; overflowing text is ellipsized by default.

@Composable
fun MText(
    text: String,
    style: TextStyle = TalvetroType.body,
    modifier: Modifier = Modifier,
    color: Color = TalvetroColors.text,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Ellipsis,
) {
    Text(
        text = text,
        modifier = modifier,
        style = style,
        color = color,
        maxLines = maxLines,
        overflow = overflow,
    )
}

/**
 * Color and overflow are not parameters here, so a caller needing another color or a different
 * overflow mode must use MText instead.
 */
@Composable
fun MText2(
    text: String,
    style: TextStyle = TalvetroType.body,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
) {
    Text(
        text = text,
        modifier = modifier,
        style = style,
        color = TalvetroColors.text2,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Unlike the other two, this defaults to the caption token rather than body.
 */
@Composable
fun MText3(
    text: String,
    style: TextStyle = TalvetroType.caption,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
) {
    Text(
        text = text,
        modifier = modifier,
        style = style,
        color = TalvetroColors.text3,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}
