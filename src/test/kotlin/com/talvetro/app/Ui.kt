package com.talvetro.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren

/** The bottom-bar cell: its icon's description and its label are both [label]. */
fun ComposeTestRule.tab(label: String): SemanticsNodeInteraction =
    onNode(hasContentDescription(label) and hasText(label))

fun ComposeTestRule.shown(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitText(text: String, substring: Boolean = false) = waitUntil(15_000) { shown(text, substring) }

fun ComposeTestRule.waitGone(text: String) = waitUntil(15_000) { !shown(text) }

/** Requests the site stub has seen that contain every one of [parts]. */
fun siteAsked(vararg parts: String) = TestStubs.running.site.requests.filter { r -> parts.all { it in r } }

/** The screen's one vertical list or grid. */
val grid = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

/** The titles on the cards [grid] holds now, in order (each card's image carries the post title); none while it's absent. */
fun ComposeTestRule.cards(): List<String> = runCatching {
    onNode(grid).onChildren().fetchSemanticsNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.ContentDescription)?.first() }
}.getOrDefault(emptyList())
