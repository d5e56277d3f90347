/*
 * Each getter reads LocalSpacing at the moment it is accessed, so it must be called during
 * composition. Spacing values become Dp, while loadMore is returned as a plain Int.
 */
package com.talvetro.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 从 [LocalSpacing] 读取的间距。
 * 使用：`Sp.cardGap`、`Sp.page` 等。
 */
object Sp {
    val page: Dp @Composable get() = LocalSpacing.current.page.dp
    val cardGap: Dp @Composable get() = LocalSpacing.current.cardGap.dp
    val gridGap: Dp @Composable get() = LocalSpacing.current.gridGap.dp
    val topBar: Dp @Composable get() = LocalSpacing.current.topBar.dp
    val tabBar: Dp @Composable get() = LocalSpacing.current.tabBar.dp
    val loadMore: Int @Composable get() = LocalSpacing.current.loadMoreThreshold
}
