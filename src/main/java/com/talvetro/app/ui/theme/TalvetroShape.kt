package com.talvetro.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Corner-radius shapes.
 * Use these instead of inline RoundedCornerShape(...) calls.
 */
object TalvetroShape {
    val card = RoundedCornerShape(14.dp)
    /** Grid cells (minimal rounding). */
    val gridCell = RoundedCornerShape(2.dp)
    /** Fully rounded pill. */
    val chip = RoundedCornerShape(999.dp)
    val field = RoundedCornerShape(11.dp)
    val badge = RoundedCornerShape(6.dp)
    val thumb = RoundedCornerShape(8.dp)
    val iconBox = RoundedCornerShape(10.dp)
}
