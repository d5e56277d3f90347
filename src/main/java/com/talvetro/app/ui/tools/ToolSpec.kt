package com.talvetro.app.ui.tools

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 工具入口模型：一个稳定字符串 id，加上名称、描述、图标、配色和是否已实现。
 */
data class ToolSpec(
    val id: String,
    val name: String,
    val desc: String,
    val icon: ImageVector,
    val tint: Color,
    val container: Color,
    val implemented: Boolean = false,
)
