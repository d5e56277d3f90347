package com.talvetro.app.ui.tools

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Shuffle
import com.talvetro.app.ui.theme.TalvetroColors

/** 可用工具的全集。 */
val ALL_TOOLS = listOf(
    ToolSpec("fav", "我的收藏", "收藏喜欢的图组，随时回看", Icons.Filled.Favorite,
        TalvetroColors.toolRose.first, TalvetroColors.toolRose.second, implemented = true),
    ToolSpec("hist", "浏览历史", "看过的图组不再找不到", Icons.Filled.History,
        TalvetroColors.toolViolet.first, TalvetroColors.toolViolet.second, implemented = true),
    ToolSpec("rand", "随机看看", "随便翻一组，也许有惊喜", Icons.Filled.Shuffle,
        TalvetroColors.toolPink.first, TalvetroColors.toolPink.second, implemented = true),
    ToolSpec("album", "秘密花园", "站内原图 · 禁截图禁保存", Icons.Filled.Collections,
        TalvetroColors.toolTeal.first, TalvetroColors.toolTeal.second, implemented = true),
    ToolSpec("dl", "一键下载", "整组图打包保存到相册", Icons.Filled.Download,
        TalvetroColors.toolBlue.first, TalvetroColors.toolBlue.second, implemented = false),
    ToolSpec("contact", "联系购买", "直接联系，问价与下单", Icons.Filled.Chat,
        TalvetroColors.toolAmber.first, TalvetroColors.toolAmber.second, implemented = true),
)

/** 返回工具对应的导航路由；没有独立页面的工具返回 null。 */
fun routeFor(toolId: String): String? = when (toolId) {
    "fav" -> "favorites"
    "hist" -> "history"
    "album" -> "album"
    else -> null
}
