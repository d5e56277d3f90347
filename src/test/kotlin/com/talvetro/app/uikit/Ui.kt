package com.talvetro.app.uikit

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import com.talvetro.app.TestStubs
import java.net.URLDecoder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The bottom-bar cell: its icon's description and its label are both [label]. */
fun ComposeTestRule.tab(label: String): SemanticsNodeInteraction =
    onNode(hasContentDescription(label) and hasText(label))

/**
 * Waits for [condition], moving the main looper's clock on as it goes: Robolectric's clock stands still while
 * Compose has no frame to draw, so the app's own delays (the search debounce) would never end.
 */
fun ComposeTestRule.until(condition: () -> Boolean) =
    waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); condition() }

fun ComposeTestRule.shown(text: String) =
    onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitText(text: String) = until { shown(text) }

fun ComposeTestRule.waitGone(text: String) = until { !shown(text) }

fun ComposeTestRule.waitDescription(description: String) =
    until { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

/** Waits until the latest Toast reads [text]. */
fun ComposeTestRule.untilToast(text: String) {
    runCatching { until { ShadowToast.getTextOfLatestToast() == text } }
    assertEquals(text, ShadowToast.getTextOfLatestToast())
}

/** Requests the site stub has seen (URL-decoded) that contain every one of [parts]. */
fun siteAsked(vararg parts: String) =
    TestStubs.running.site.requests.map { URLDecoder.decode(it, "UTF-8") }.filter { r -> parts.all { it in r } }

fun ComposeTestRule.waitAsked(vararg parts: String) = until { siteAsked(*parts).isNotEmpty() }

/** The screen's one vertical list or grid. */
val grid = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

/** The titles on the post cards [grid] holds now, in order; none while it's absent (or not alone). */
fun ComposeTestRule.cards(): List<String> = runCatching {
    onNode(grid).onChildren().filter(hasClickAction()).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text }
}.getOrDefault(emptyList())
