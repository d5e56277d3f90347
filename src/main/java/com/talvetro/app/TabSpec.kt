package com.talvetro.app

import androidx.compose.ui.graphics.vector.ImageVector

/** 底栏一个 tab：所属子图 / 子图根路由 / 标签 / 图标。 */
internal data class TabSpec(
    val graph: String,
    val root: String,
    val label: String,
    val icon: ImageVector,
)
