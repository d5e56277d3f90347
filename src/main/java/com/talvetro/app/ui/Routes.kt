/*
 * Builds and classifies navigation route strings. Constants name the screens and the five
 * bottom-tab graphs, and builder functions assemble concrete routes with URL-encoded path and
 * query parts. tabOf maps any concrete route back to the tab graph that owns it. Search routes
 * take the form search_<tab>, so each tab can host its own search screen. searchRouteOf and
 * searchWithQOf give the matching NavHost templates, and tabOfSearch reads the tab back out of the
 * route.
 */
package com.talvetro.app.ui

import android.net.Uri

object Routes {
    const val FEED = "feed"                  // 默认图流路由
    const val EXPLORE = "explore"
    const val VIEWER = "viewer"              // viewer/{cid}
    const val ARG_SLUG = "slug"
    const val ARG_Q = "q"                    // 关键字
    const val ARG_TAG = "tag"                // 按标签筛选（slug）
    const val ARTISTS = "artists"
    const val FAVORITES = "favorites"
    const val HISTORY = "history"
    const val TOOLS = "tools"
    const val SEARCH_TAB = "search_tab"       // 底栏「搜索」tab
    const val ME = "me"                      // 底栏「个人」tab
    const val CATEGORY = "category"          // category/{slug}
    const val ALBUM = "album"
    const val DOC = "doc"                    // 帮助文档 doc/{slug}?title=
    const val ALBUM_VIEW = "album_view"      // 画册：album_view/{uid}?title=
    const val ARTIST = "artist"              // 画师：artist/{name}

    // —— 底栏各 tab 的 nested navigation graph 根 route ——
    const val FEED_GRAPH = "graph_feed"
    const val SEARCH_GRAPH = "graph_search"
    const val ARTISTS_GRAPH = "graph_artists"
    const val TOOLS_GRAPH = "graph_tools"
    const val ME_GRAPH = "graph_me"

    // 搜索路由可带 q 参（空则不带）+ tag 参（slug）
    private const val SEARCH_PREFIX = "search_"   // search_<tab>?q=<keyword>&tag=<slug>
    /**
     * A null or blank q gives the bare base route; otherwise q is encoded, so searchOf("feed", "a
     * b") gives search_feed?q=a%20b.
     */
    fun searchOf(tab: String, q: String? = null): String =
        SEARCH_PREFIX + tab + (if (q.isNullOrBlank()) "" else "?q=" + Uri.encode(q))

    /**
     * Always emits both parameters, with the display name in q and the slug in tag, each encoded
     * separately.
     */
    fun searchTagOf(tab: String, name: String, slug: String): String =
        SEARCH_PREFIX + tab + "?q=" + Uri.encode(name) + "&tag=" + Uri.encode(slug)
    /** searchOf 的基路由（无参数），用于 NavHost 路由模板 */
    fun searchRouteOf(tab: String): String = SEARCH_PREFIX + tab

    /** 带命名参数的搜索路由模板：search_<tab>?q={q}&tag={tag}（NavHost 命名参数） */
    fun searchWithQOf(tab: String): String = "search_$tab?q={$ARG_Q}&$ARG_TAG={$ARG_TAG}"

    /** 把任一子路由映射到底栏 tab 图 id（搜索按 tab 分流；「个人」及其子页→我的；未知→null） */
    fun tabOf(route: String?): String? {
        if (route == null) return null
        // The first matching prefix wins, and these are plain prefix tests: artist/x reaches
        // ARTISTS_GRAPH through ARTIST, album_view/x falls under ALBUM into TOOLS_GRAPH, and
        // category/x matches nothing and yields null.
        return when {
            route.startsWith(FEED) || route.startsWith(EXPLORE) || route.startsWith(VIEWER) -> FEED_GRAPH
            route.startsWith(ARTISTS) || route.startsWith(ARTIST) -> ARTISTS_GRAPH
            route.startsWith(TOOLS) || route.startsWith(FAVORITES) || route.startsWith(HISTORY) || route.startsWith(ALBUM) -> TOOLS_GRAPH
            route.startsWith(ME) || route.startsWith(DOC) -> ME_GRAPH
            route.startsWith(SEARCH_PREFIX) -> tabOfSearch(route)
            else -> null
        }
    }
    /**
     * For search_tab?q=x the query string is cut off and the prefix removed, leaving "tab", which
     * selects SEARCH_GRAPH; any other leftover name gives null.
     */
    private fun tabOfSearch(route: String): String? {
        // route: search_<tab>?...（剥掉查询串取 tab）
        return when (route.substringBefore('?').removePrefix(SEARCH_PREFIX)) {
            "feed" -> FEED_GRAPH
            "tab" -> SEARCH_GRAPH
            "artists" -> ARTISTS_GRAPH
            "me" -> ME_GRAPH
            "tools" -> TOOLS_GRAPH
            else -> null
        }
    }
    val TAB_GRAPHS = listOf(FEED_GRAPH, SEARCH_GRAPH, ARTISTS_GRAPH, TOOLS_GRAPH, ME_GRAPH)

    fun albumView(uid: String, title: String): String = "$ALBUM_VIEW/$uid?title=${Uri.encode(title)}" // 画册详情
    fun viewer(cid: Long): String = "$VIEWER/$cid"
    fun category(slug: String, name: String): String = "$CATEGORY/$slug?name=${Uri.encode(name)}"
    fun doc(slug: String, title: String): String = "$DOC/$slug?title=${Uri.encode(title)}"
    fun artist(name: String): String = "$ARTIST/${Uri.encode(name)}"
}
