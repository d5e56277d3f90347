/*
 * Hosts the whole app UI: a scaffold whose bottom bar switches between five tab subgraphs, and a
 * navigation host that holds each tab's pages plus shared doc and viewer pages. The current
 * back-stack entry drives the rest. Its route decides which tab is highlighted, whether the bar is
 * hidden and whether tab roots get a back flag. Tab taps go through one callback that either
 * resets the current tab or switches graphs with state saving. Transitions pick a fade or a slide
 * from the two routes involved. The profile screen loads site metadata once in the background and
 * fills its stats and contact row from it.
 */
package com.talvetro.app

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.PackageInfoCompat
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.navigation
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import coil.compose.AsyncImage
import com.talvetro.app.data.model.SiteMeta
import com.talvetro.app.ui.Routes
import com.talvetro.app.ui.screens.SearchScreen
import com.talvetro.app.ui.theme.MText
import com.talvetro.app.ui.theme.MText2
import com.talvetro.app.ui.theme.MText3
import com.talvetro.app.ui.theme.NeonGradient
import com.talvetro.app.ui.theme.Sp
import com.talvetro.app.ui.theme.TalvetroColors
import com.talvetro.app.ui.theme.TalvetroShape
import com.talvetro.app.ui.theme.TalvetroTheme
import com.talvetro.app.ui.theme.TalvetroType
import com.talvetro.app.ui.theme.drawCyberBackdrop
import com.talvetro.app.ui.theme.neonGlow
import com.talvetro.updater.UpdateConfig
import com.talvetro.updater.UpdateHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Enabled before setContent, so the first frame already draws behind system bars.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent { TalvetroAppRoot() }
    }
}

/**
 * The app's root: the theme around the tab shell, plus the updater's check and dialogs.
 */
@Composable
fun TalvetroAppRoot() {
    val ctx = LocalContext.current
    val updateConfig = remember { appUpdateConfig(ctx) }
    TalvetroTheme {
        TalvetroRoot()
        UpdateHost(updateConfig)
    }
}

/** The application id as appKey, the update server from its setting, the version from the package. */
private fun appUpdateConfig(ctx: Context): UpdateConfig {
    val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
    return UpdateConfig(
        appKey = ctx.packageName,
        baseUrl = System.getProperty("talvetro.update.base") ?: "https://update.app-site.example/",
        currentVersionCode = PackageInfoCompat.getLongVersionCode(info).toInt(),
        currentVersionName = info.versionName.orEmpty(),
    )
}

/**
 * Builds the navigation controller, bottom bar and destination graph. Everything below reads the
 * back-stack entry observed here, so each committed navigation recomposes this function with the
 * new route.
 */
@Composable
fun TalvetroRoot() {
    val nav = rememberNavController()
    val ctx = LocalContext.current
    // State-backed, so the bar highlight and the back flag update as soon as a navigation commits.
    val entry by nav.currentBackStackEntryAsState()
    // Null until the host has its first destination; the checks below then see no tab and no back
    // flag.
    val route = entry?.destination?.route
    // Matches the viewer/{cid} pattern, so the bottom bar disappears only on the viewer page.
    val hideBar = route?.startsWith("viewer") == true
    val currentTab = Routes.tabOf(route)
    // True when the current route is below its tab's root
    // (search routes are excluded via search_tab).
    val showBack = remember(entry) {
        // Example: on favorites inside the tools graph the root is tools, so the flag is true; on
        // tools itself it is false. It is keyed on entry because both route and currentTab derive
        // from it.
        val spec = TABS.find { it.graph == currentTab }
        val root = spec?.root
        route != null && root != null && route != root && !route.startsWith("search_tab")
    }

    // The backdrop is drawn behind the scaffold and the container colour is transparent, so the
    // same backdrop shows through every screen.
    Scaffold(
        modifier = Modifier.drawBehind { drawCyberBackdrop() },
        bottomBar = {
            if (!hideBar) BottomBar(currentTab = currentTab, onSelect = { tabSpec ->
                if (tabSpec.graph == currentTab) {
                    // Same tab tapped again: jump back to the tab root.
                    nav.popBackStack(tabSpec.root, inclusive = false, saveState = false)
                } else {
                    // Navigating to the graph route rather than to a page lets the target tab
                    // resume at whatever page it last showed.
                    nav.openTab(tabSpec.graph)
                }
            })
        },
        containerColor = Color.Transparent,
    ) { padding ->
        NavHost(
            navController = nav,
            startDestination = "graph_feed",
            modifier = Modifier.padding(padding),
            // Tab switches fade; drilling into a page uses a push slide —
            // directional right→left in, left→right out on pop.
            enterTransition = {
                if (fromTabSwitch()) fadeIn(tween(110)) else
                    slideInHorizontally(tween(200, easing = LinearOutSlowInEasing)) { it / 4 } +
                        fadeIn(tween(160))
            },
            exitTransition = {
                if (fromTabSwitch()) fadeOut(tween(90)) else
                    slideOutHorizontally(tween(200, easing = FastOutLinearInEasing)) { -it / 10 } +
                        fadeOut(tween(140))
            },
            popEnterTransition = {
                slideInHorizontally(tween(200, easing = LinearOutSlowInEasing)) { -it / 4 } +
                    fadeIn(tween(160))
            },
            popExitTransition = {
                slideOutHorizontally(tween(200, easing = FastOutLinearInEasing)) { it / 10 } +
                    fadeOut(tween(140))
            },
        ) {
            // Each tab is its own subgraph with its own back stack, so switching
            // tabs keeps every tab's navigation position.
            navigation(startDestination = "feed", route = "graph_feed") {
                composable("feed") { with(HomeRoute(nav)) { Content(it) } }
                // Adds this tab's own search and results pages, so a search started from the feed
                // stays in the feed's back stack.
                searchDestination("feed", nav)
            }
            navigation(startDestination = "artists", route = "graph_artists") {
                composable("artists") { with(ArtistsRoute(nav)) { Content(it) } }
                searchDestination("artists", nav)
            }
            navigation(startDestination = "tools", route = "graph_tools") {
                composable("tools") { with(ToolsRoute(nav, ctx, canGoBack = showBack)) { Content(it) } }
                // Second-level tool pages live in the tools graph, so they are saved and restored
                // with that tab's stack.
                composable("favorites") { with(FavoritesRoute(nav)) { Content(it) } }
                composable("history") { with(HistoryRoute(nav)) { Content(it) } }
                composable("album") { AlbumListContent(nav)(this, it) }
                // The uid is required, while the title defaults to empty, so a route without the
                // query part still opens.
                composable(
                    "album_view/{uid}?title={title}",
                    arguments = listOf(
                        navArgument("uid") { type = NavType.StringType },
                        navArgument("title") { type = NavType.StringType; defaultValue = "" },
                    ),
                ) { AlbumViewContent(nav)(this, it) }
                searchDestination("tools", nav)
            }
            navigation(startDestination = "me", route = "graph_me") {
                composable("me") { MeScreenContent(nav, canGoBack = showBack)(this, it) }
                searchDestination("me", nav)
            }
            // This graph adds no searchDestination, because its root is already the search page;
            // showBack also excludes this route.
            navigation(startDestination = "search_tab", route = "graph_search") {
                composable("search_tab") { SearchContent(nav)(this, it) }
            }
            // Site doc by slug.
            composable(
                "doc/{slug}?title={title}",
                arguments = listOf(
                    navArgument("slug") { type = NavType.StringType },
                    navArgument("title") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { DocContent(nav)(this, it) }
            // Viewer and doc sit outside the tab subgraphs, so any tab can push them; the cid
            // argument is parsed as a Long.
            composable(
                "viewer/{cid}",
                arguments = listOf(navArgument("cid") { type = NavType.LongType }),
            ) { with(ViewerRoute(nav)) { Content(it) } }
        }
    }
}

/** Switches to a tab's graph; the bottom bar and the profile's 工具 link both go through here. */
internal fun NavHostController.openTab(tabGraph: String) {
    navigate(tabGraph) {
        // Popping to the start destination with saveState stores the stack of the
        // tab being left. Together with restoreState, this gives each tab its own
        // preserved back stack instead of piling tabs onto one another.
        popUpTo(graph.findStartDestination().id) { saveState = true }
        // Prevents a second copy of the graph when its route is already on top.
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * The bar shows tabs in list order. Reselecting pops to an entry's root and showBack compares
 * against it, so each root must exist as a destination inside its graph.
 */
private val TABS = listOf(
    TabSpec("graph_feed", "feed", "首页", Icons.Filled.Home),
    TabSpec("graph_search", "search_tab", "搜索", Icons.Filled.Search),
    TabSpec("graph_tools", "tools", "工具", Icons.Outlined.Build),
    TabSpec("graph_artists", "artists", "艺人", Icons.Outlined.Groups),
    TabSpec("graph_me", "me", "博主", Icons.Filled.Person),
)

/**
 * Renders one equal-width cell per tab and reports taps through onSelect; every navigation
 * decision stays with the caller.
 */
@Composable
private fun BottomBar(currentTab: String?, onSelect: (TabSpec) -> Unit) {
    // Neon tab bar: screen bg with a top hairline, icons+label, the
    // active tab gets a glowing neon indicator at the top.
    Row(
        Modifier
            .fillMaxWidth()
            .height(Sp.tabBar)
            .background(TalvetroColors.bg)
            .drawBehind {
                // Drawn at y = 0 across the full width, forming a 1dp top hairline over the bar
                // background.
                drawLine(
                    color = TalvetroColors.line,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = 1.dp.toPx(),
                )
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The active cell is found by comparing each spec's graph with currentTab, so at most one
        // cell lights up, and none when the route maps to no tab.
        TABS.forEach { spec ->
            val on = currentTab == spec.graph
            // The active tab uses the accent colour for both icon and label; the others use the
            // muted text colour.
            val c = if (on) TalvetroColors.accent else TalvetroColors.text3
            // weight(1f) splits the row evenly, so each of the five cells takes a fifth of the
            // width and the whole cell is the tap target.
            Box(
                Modifier.weight(1f).fillMaxSize().clickable { onSelect(spec) },
                contentAlignment = Alignment.Center,
            ) {
                if (on) {
                    // The indicator is 20dp by 2dp, pinned 5dp below the top edge. The clip comes
                    // after the glow modifier, so only the gradient fill is cut to the rounded
                    // shape.
                    Box(
                        Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 5.dp)
                            .width(20.dp)
                            .height(2.dp)
                            .neonGlow(TalvetroColors.accent, 8.dp, RoundedCornerShape(1.dp))
                            .clip(RoundedCornerShape(1.dp))
                            .background(Brush.horizontalGradient(NeonGradient)),
                    )
                }
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // The label doubles as the icon's content description.
                    Icon(spec.icon, spec.label, modifier = Modifier.size(23.dp), tint = c)
                    Spacer(Modifier.size(3.dp))
                    MText(spec.label, TalvetroType.tabLabel, color = c, maxLines = 1)
                }
            }
        }
    }
}

/** "博主" tab: profile card with stats, a grouped settings panel, and the
 *  footer. Stats/contact come from the loaded site meta; the rest is static. */
@Composable
fun MeScreen(
    onOpenTools: () -> Unit,
    onOpenFavorites: () -> Unit = {},
    onOpenDoc: (slug: String, title: String) -> Unit = { _, _ -> },
    showBack: Boolean = false,
    onBack: () -> Unit = {},
) {
    // The application context is cast to TalvetroApp, which loadSiteMeta takes; any other application
    // class would throw here.
    val ctx = LocalContext.current
    val app = ctx.applicationContext as TalvetroApp
    // Both values start as null; a null meta is shown as placeholders until loading finishes.
    var meta by remember { mutableStateOf<SiteMeta?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Loading runs on the IO dispatcher. A thrown error is captured and its message is shown
        // in the description line instead of ending the screen.
        runCatching { withContext(Dispatchers.IO) { loadSiteMeta(app) } }
            .onSuccess { meta = it }.onFailure { err = it.message }
    }
    // Flat, left-aligned column.
    Column(
        Modifier.fillMaxSize().padding(horizontal = Sp.page),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Spacer(Modifier.size(12.dp))
        // The back row appears only when the caller passes showBack, and tapping it just calls
        // onBack.
        if (showBack) {
            Row(
                Modifier.clip(TalvetroShape.chip).clickable(onClick = onBack)
                    .padding(horizontal = 2.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回",
                    modifier = Modifier.size(22.dp), tint = TalvetroColors.text2)
                MText2("返回", TalvetroType.segment)
            }
        }
        // 随机头像 + 标题/简介。
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // 时间戳参数：每次新组合取一张新的随机头像。
            val avatarUrl = remember { "${System.getProperty("talvetro.avatar.url") ?: MeAvatar.URL}?t=${System.currentTimeMillis()}" }
            // Cropped into a 76dp circle; the surface colour shows while the image loads or if it
            // fails.
            AsyncImage(
                model = avatarUrl,
                contentDescription = "头像",
                modifier = Modifier.size(76.dp).clip(CircleShape).background(TalvetroColors.surface2),
                contentScale = ContentScale.Crop,
            )
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                MText(meta?.title ?: "独家明星生图", TalvetroType.pageTitle, maxLines = 1)
                // Fallback order: the loaded description, then the error message, then the loading
                // text.
                MText2(meta?.description ?: err ?: "加载中…", TalvetroType.caption, maxLines = 2)
            }
        }
        // 三列等宽统计。
        Row(Modifier.fillMaxWidth().clip(TalvetroShape.card).background(TalvetroColors.surface),
            verticalAlignment = Alignment.Top) {
            // Null counts show as a dash until meta arrives; the equal weights keep the three
            // cells the same width.
            StatCell("组图", meta?.postCount, Modifier.weight(1f))
            StatCell("艺人", meta?.tagCount, Modifier.weight(1f))
            StatCell("分类", meta?.catCount, Modifier.weight(1f))
        }
        // 设置面板。
        Column(Modifier.fillMaxWidth().clip(TalvetroShape.card).background(TalvetroColors.surface)) {
            // The subtitle and the toast both fall back to a dash when no contact number is
            // loaded. Tapping shows the number in a long toast.
            MeRow(
                Icons.Filled.Chat, "购买 / 合作",
                meta?.contact?.qq?.let { "QQ / VX：$it" } ?: "—",
                onClick = {
                    val qq = meta?.contact?.qq ?: "—"
                    Toast.makeText(ctx, "QQ / VX：$qq", Toast.LENGTH_LONG).show()
                },
            )
            MeRow(Icons.Outlined.Build, "工具", "更多实用功能", onClick = onOpenTools)
            // The doc rows pass a slug and a page title to onOpenDoc; how the doc page opens is up
            // to the caller.
            MeRow(Icons.Filled.Description, "买断协议", "购买前请先阅读",
                onClick = { onOpenDoc("2888", "买断协议") })
            MeRow(Icons.Filled.Info, "关于", "版本 1.4.1",
                onClick = { onOpenDoc("aboutus", "关于") })
        }
        // Adds to the column's 16dp spacing, separating the footer from the settings card.
        Spacer(Modifier.size(28.dp))
        // Footer on the screen background (no extra dark card).
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            MText3("版权所有：示例工作室", TalvetroType.caption2)
            MText3("开发者：示例工作室", TalvetroType.caption2)
            MText3("数据来自 gallery.example", TalvetroType.caption2)
        }
    }
}

/**
 * Shows the value, or a dash when it is null, above its label; the passed modifier carries the
 * caller's weight.
 */
@Composable
private fun StatCell(label: String, value: Int?, modifier: Modifier = Modifier) {
    // Centered stat column; callers give the cells equal weight so the three
    // cells fill the card.
    Column(
        modifier.padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MText(value?.toString() ?: "—", TalvetroType.statNumber, maxLines = 1)
        Spacer(Modifier.size(2.dp))
        MText3(label, TalvetroType.caption2, maxLines = 1)
    }
}

/**
 * The whole row is the click target. The title column takes the remaining width, so the chevron
 * stays at the right edge.
 */
@Composable
private fun MeRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // Flat settings row: 32dp quiet icon box, vertically centered,
    // title/subtitle, trailing chevron.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier.size(32.dp).clip(TalvetroShape.iconBox).background(TalvetroColors.surface2),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, modifier = Modifier.size(17.dp), tint = TalvetroColors.text2) }
        Column(Modifier.weight(1f)) {
            MText(title, TalvetroType.rowTitle, maxLines = 1)
            MText3(subtitle, TalvetroType.caption2, maxLines = 1)
        }
        MText2("›", TalvetroType.body)
    }
}

/** Navigation whose both endpoints are top-level tab roots → cross-fade;
 *  anything touching a second-level page → push slide. */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.fromTabSwitch(): Boolean {
    // Destinations report their route patterns. orEmpty only matters for a destination without a
    // route, which then counts as a non-root.
    val from = initialState.destination.route.orEmpty()
    val to = targetState.destination.route.orEmpty()
    // Example: feed to tools fades, while tools to favorites slides. The pop transitions above
    // never call this, so back presses always slide.
    val roots = setOf("feed", "search_tab", "tools", "artists", "me")
    return from in roots && to in roots
}

/** Search / results destinations added to a tab's subgraph, bound to the
 *  given nav-controller so tapping a card pushes the viewer. */
private fun NavGraphBuilder.searchDestination(tabId: String, nav: NavHostController) {
    // A plain search page with no arguments. Cards push the viewer onto this tab's stack, and back
    // pops one entry.
    composable(Routes.searchRouteOf(tabId)) {
        SearchScreen(
            onOpenPost = { id -> nav.navigate(Routes.viewer(id)) },
            showBack = true,
            onBack = { nav.popBackStack() },
        )
    }
    // The results variant. q and tag default to empty, so either can be left out of the route.
    composable(
        Routes.searchWithQOf(tabId),
        arguments = listOf(
            navArgument("q") { type = NavType.StringType; defaultValue = "" },
            navArgument("tag") { type = NavType.StringType; defaultValue = "" },
        ),
    ) { b ->
        val q = b.arguments?.getString("q").orEmpty()
        // orEmpty also covers a missing arguments bundle, so both values are always non-null
        // strings.
        val tag = b.arguments?.getString("tag").orEmpty()
        // Shares the same callbacks as the plain page and differs only in the initial query and
        // tag.
        SearchScreen(
            onOpenPost = { id -> nav.navigate(Routes.viewer(id)) },
            initialQuery = q, initialTag = tag,
            showBack = true,
            onBack = { nav.popBackStack() },
        )
    }
}
