/*
 * Pins the route strings. tabOf maps each route pattern to its tab's graph: a search route goes to
 * the tab named in its suffix, and unknown or null routes go to null. The builders percent-encode
 * names, queries and tags.
 */
package com.talvetro.app.ui

import com.talvetro.app.ui.Routes.ARTISTS_GRAPH
import com.talvetro.app.ui.Routes.FEED_GRAPH
import com.talvetro.app.ui.Routes.ME_GRAPH
import com.talvetro.app.ui.Routes.SEARCH_GRAPH
import com.talvetro.app.ui.Routes.TOOLS_GRAPH
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoutesTest {
    @Test
    fun everyRouteBelongsToItsTab() {
        val expected = mapOf(
            "feed" to FEED_GRAPH, "explore" to FEED_GRAPH, "viewer/{cid}" to FEED_GRAPH,
            "artists" to ARTISTS_GRAPH, "artist/{name}" to ARTISTS_GRAPH,
            "tools" to TOOLS_GRAPH, "favorites" to TOOLS_GRAPH, "history" to TOOLS_GRAPH,
            "album" to TOOLS_GRAPH, "album_view/{uid}?title={title}" to TOOLS_GRAPH,
            "me" to ME_GRAPH, "doc/{slug}?title={title}" to ME_GRAPH,
            "search_tab" to SEARCH_GRAPH, Routes.searchWithQOf("tab") to SEARCH_GRAPH,
            Routes.searchWithQOf("feed") to FEED_GRAPH, Routes.searchWithQOf("artists") to ARTISTS_GRAPH,
            Routes.searchWithQOf("tools") to TOOLS_GRAPH, Routes.searchWithQOf("me") to ME_GRAPH,
            "search_other" to null, "category/x" to null, null to null,
        )
        // Mapping the same keys lets one assertEquals show every mismatch at once.
        assertEquals(expected, expected.mapValues { Routes.tabOf(it.key) })
    }

    @Test
    fun routesCarryTheEncodedWordsAndTag() {
        // / and ? are encoded so the name stays a single path segment.
        assertEquals("artist/AC%2FDC%3F", Routes.artist("AC/DC?"))
        // A blank query leaves off the q part entirely.
        assertEquals("search_feed", Routes.searchOf("feed", " "))
        // A space becomes %20, not +, and & becomes %26 so it cannot split parameters.
        assertEquals("search_me?q=a%20b%26c", Routes.searchOf("me", "a b&c"))
        // Chinese is UTF-8 percent-encoded, and the tag goes in its own parameter.
        assertEquals("search_tab?q=%E6%9E%97%20%E9%9B%BE&tag=lin%26wu", Routes.searchTagOf("tab", "林 雾", "lin&wu"))
        // With no values the route keeps literal {q} and {tag} placeholders.
        assertEquals("search_tools?q={q}&tag={tag}", Routes.searchWithQOf("tools"))
    }
}
