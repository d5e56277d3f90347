/*
 * Full-width footer rows for the bottom of paged lists. The waterfall and grid loading footers
 * both draw the same spinner and text, and the end footer shows a centred "已到底" caption.
 */
package com.talvetro.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvetro.app.ui.theme.MText2
import com.talvetro.app.ui.theme.MText3
import com.talvetro.app.ui.theme.TalvetroColors
import com.talvetro.app.ui.theme.TalvetroType

/** 瀑布流底部整行：加载中。 */
@Composable
fun waterfallLoadingFooter() {
    // Delegates unchanged to the shared footer, so changing LoadingFooter changes both loading
    // footers.
    LoadingFooter()
}

/** 瀑布流与搜索结果底部整行：已到底。 */
@Composable
fun waterfallEndFooter() {
    // The vertical padding here (14dp) is slightly taller than the loading footer's (12dp), so
    // swapping between the two shifts the row height a little.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        MText3("已到底", TalvetroType.caption)
    }
}

/** 网格（发现、搜索结果）底部整行：加载中。 */
@Composable
fun gridLoadingFooter() {
    // Same content as waterfallLoadingFooter. Keeping them separate lets the two lists diverge
    // later without touching each other.
    LoadingFooter()
}

/** 小转圈 + 「补充中…」。 */
@Composable
private fun LoadingFooter() {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // Horizontal Arrangement.Center keeps the spinner, gap and text grouped together in the
        // middle of the full-width row.
        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 1.5.dp, color = TalvetroColors.text2)
        Spacer(Modifier.size(7.dp))
        MText2("补充中…", TalvetroType.caption)
    }
}
