package com.talvetro.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Corner-radius shapes.
 * Use these instead of inline RoundedCornerShape(...) calls.
 */
object TalvetroShape {
    val Card = RoundedCornerShape(14.dp)
    /** Grid cells (minimal rounding). */
    val GridCell = RoundedCornerShape(2.dp)
    /** Fully rounded pill. */
    val Chip = RoundedCornerShape(999.dp)
    val Field = RoundedCornerShape(11.dp)
    val Badge = RoundedCornerShape(6.dp)
    val Thumb = RoundedCornerShape(8.dp)
    val IconBox = RoundedCornerShape(10.dp)
}
