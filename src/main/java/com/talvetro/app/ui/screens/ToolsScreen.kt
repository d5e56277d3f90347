/*
 * Builds the tools, favorites and history screens in Compose, each reading a view model's state
 * flow and showing a header above a lazy list or an empty state. ToolsScreen watches the
 * random-roll state and passes any failure message to onShowMessage before asking the view model
 * to clear it. Tool rows either start a roll or open a tool by id. FavoritesScreen and
 * HistoryScreen share ScreenHeader for the back arrow, title, count and optional action, and all
 * navigation leaves through the callbacks passed in.
 */
package com.talvetro.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.talvetro.app.ui.VmFactory
import com.talvetro.app.ui.components.EmptyState
import com.talvetro.app.ui.theme.MText
import com.talvetro.app.ui.theme.MText2
import com.talvetro.app.ui.theme.TalvetroColors
import com.talvetro.app.ui.theme.TalvetroShape
import com.talvetro.app.ui.theme.TalvetroType
import com.talvetro.app.ui.theme.NeonTitle
import com.talvetro.app.ui.theme.Sp
import com.talvetro.app.ui.tools.ALL_TOOLS
import com.talvetro.app.ui.tools.FavoritesViewModel
import com.talvetro.app.ui.tools.HistoryViewModel
import com.talvetro.app.ui.tools.RandomState
import com.talvetro.app.ui.tools.ToolsViewModel
import com.talvetro.app.ui.tools.routeFor
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Lists the tools, with the album entry only while vm.albumReachable. The "rand" entry rolls
 * through the view model instead of following a route. Any other entry with a null route does
 * nothing on click.
 */
@Composable
fun ToolsScreen(
    onOpenTool: (String) -> Unit,
    onOpenRandom: (Long) -> Unit,
    onShowMessage: (String) -> Unit,
    modifier: Modifier = Modifier,
    showBack: Boolean = false,
    onBack: () -> Unit = {},
    vm: ToolsViewModel = viewModel(factory = VmFactory.factory),
) {
    // Collection runs only while the lifecycle is at least STARTED, so rolls finishing in the
    // background show up when the screen returns.
    val state by vm.random.collectAsStateWithLifecycle()

    // The effect restarts only when state changes, so a Failed value reports its message once;
    // clearRandomError is called right after so the error is handed back to the view model.
    LaunchedEffect(state) {
        // Copying into a local is needed because a delegated property cannot be smart cast, and
        // the check below reads s.message.
        val s = state
        if (s is RandomState.Failed) {
            onShowMessage(s.message)
            vm.clearRandomError()
        }
    }

    // The header column stays fixed while only the LazyColumn below it scrolls.
    Column(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.padding(horizontal = Sp.page, vertical = 20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The back arrow appears only with showBack, and its click target is just the 24dp
                // icon.
                if (showBack) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                        modifier = Modifier.padding(end = 12.dp).size(24.dp).clickable(onClick = onBack),
                        tint = TalvetroColors.text2,
                    )
                }
                NeonTitle("工具")
            }
            Spacer(Modifier.size(6.dp))
            MText2(
                "站点功能的延伸。以后新加的工具都会出现在这里。",
                TalvetroType.caption,
            )
        }

        // Top padding is zero because the header column above already pads 20dp vertically.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = Sp.page, top = 0.dp, end = Sp.page, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The album tool is hidden while its site is unreachable.
            val tools = if (vm.albumReachable) ALL_TOOLS else ALL_TOOLS.filter { it.id != "album" }
            // Rows are keyed on tool id, so the ids in ALL_TOOLS must be unique or the list
            // throws. When the album entry appears or disappears, the other rows keep their state.
            // routeFor is only checked for null here, and onOpenTool receives the tool id rather
            // than the route.
            items(tools, key = { it.id }) { tool ->
                ToolRow(
                    name = tool.name,
                    desc = tool.desc,
                    implemented = tool.implemented,
                    tint = tool.tint,
                    container = tool.container,
                    icon = tool.icon,
                    onClick = {
                        when (tool.id) {
                            "rand" -> vm.rollRandom(onOpenRandom)
                            else -> routeFor(tool.id)?.let { onOpenTool(tool.id) }
                        }
                    },
                )
            }
        }
    }
}

/**
 * Draws one tool entry: a tinted icon box, the name and description, a SOON badge for
 * unimplemented tools, and a trailing chevron. The whole row is clickable whether or not the tool
 * is implemented.
 */
@Composable
private fun ToolRow(
    name: String,
    desc: String,
    implemented: Boolean,
    tint: Color,
    container: Color,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable, so both the fill and the ripple follow the field
    // shape. Padding comes after clickable, so the padded area also takes taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(TalvetroShape.field)
            .background(TalvetroColors.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A 36dp box in the container color centers an 18dp icon in the tool's tint.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(TalvetroShape.iconBox)
                .background(container),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = tint,
            )
        }

        // weight(1f) gives the text all leftover width, keeping the badge and chevron at the right
        // edge. Name and description are cut to one line each.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            MText(name, TalvetroType.rowTitle, maxLines = 1)
            MText2(desc, TalvetroType.caption2, maxLines = 1)
        }

        // The badge is decoration only; clicks on an unimplemented row still reach onClick.
        if (!implemented) {
            Box(
                modifier = Modifier
                    .clip(TalvetroShape.badge)
                    .border(1.dp, TalvetroColors.lineStrong, TalvetroShape.badge)
                    .padding(horizontal = 5.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                MText2("SOON", TalvetroType.badgeSmall)
            }
        }

        MText2("›", TalvetroType.body)
    }
}

/**
 * Shows saved favorites as a list keyed on cid, or an empty-state hint telling the user to tap the
 * heart in the full-image viewer.
 */
@Composable
fun FavoritesScreen(
    onOpenPost: (Long) -> Unit,
    modifier: Modifier = Modifier,
    showBack: Boolean = false,
    onBack: () -> Unit = {},
    vm: FavoritesViewModel = viewModel(factory = VmFactory.factory),
) {
    val favorites by vm.items.collectAsStateWithLifecycle()

    Column(modifier = modifier.fillMaxSize()) {
        // The subtitle is null when the list is empty, so no "0 组" count is drawn.
        ScreenHeader(
            "我的收藏",
            subtitle = if (favorites.isEmpty()) null else "${favorites.size} 组",
            onBack = if (showBack) onBack else null,
        )
        if (favorites.isEmpty()) {
            EmptyState("还没有收藏", "在大图浏览页点右上角的心形收藏")
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // cid must be unique across favorites. The view model is passed down so each item
                // can act on its own entry.
                items(favorites, key = { it.cid }) { fav ->
                    FavoriteItem(fav, onOpenPost, vm)
                }
            }
        }
    }
}

/**
 * Shows browsing history newest-first as provided by the view model, with a clear action while any
 * entries exist.
 */
@Composable
fun HistoryScreen(
    onOpenPost: (Long) -> Unit,
    modifier: Modifier = Modifier,
    showBack: Boolean = false,
    onBack: () -> Unit = {},
    vm: HistoryViewModel = viewModel(factory = VmFactory.factory),
) {
    val history by vm.items.collectAsStateWithLifecycle()
    // The formatter is built once and reused for every row; "MM-dd HH:mm" gives a value such as
    // 03-07 14:05 in the default locale and time zone.
    val fmt = remember { SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()) }

    Column(modifier = modifier.fillMaxSize()) {
        // ScreenHeader draws the action only when both onAction and action are non-null, so both
        // are gated on the same emptiness check.
        ScreenHeader(
            "浏览历史",
            subtitle = if (history.isEmpty()) null else "${history.size} 条",
            onAction = if (history.isEmpty()) null else vm::clear,
            action = if (history.isEmpty()) null else {
                { MText2("清空", TalvetroType.caption) }
            },
            onBack = if (showBack) onBack else null,
        )
        if (history.isEmpty()) {
            EmptyState("还没有浏览记录")
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(history, key = { it.cid }) { h ->
                    HistoryItem(h, fmt, onOpenPost)
                }
            }
        }
    }
}

/** Shared header used by the list screens. */
@Composable
fun ScreenHeader(
    title: String,
    subtitle: String? = null,
    onAction: (() -> Unit)? = null,
    action: (@Composable () -> Unit)? = null,
    onBack: (() -> Unit)? = null,
) {
    // The row holds the optional back arrow, the title, the count and the action, left to right.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Sp.page, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                modifier = Modifier.padding(end = 10.dp).size(22.dp).clickable(onClick = onBack),
                tint = TalvetroColors.text2,
            )
        }
        // weight(1f) lets the title take all free width, pushing the subtitle and action to the
        // right end.
        NeonTitle(title, Modifier.weight(1f))
        if (subtitle != null) MText2(subtitle, TalvetroType.caption)
        // The action is skipped unless both parts are given. It sits in a 34dp circle clipped
        // before clickable so the ripple stays round.
        if (action != null && onAction != null) {
            Box(
                modifier = Modifier
                    .padding(start = 10.dp)
                    .size(34.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onAction),
                contentAlignment = Alignment.Center,
            ) { action() }
        }
    }
}
