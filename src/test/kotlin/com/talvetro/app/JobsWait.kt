package com.talvetro.app

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowToast

/** Waits (up to 15 s) until [text] is on screen. */
fun ComposeTestRule.untilShown(text: String) = waitUntil(15_000) {
    onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
}

/** Waits until the latest Toast reads [text]. */
fun ComposeTestRule.untilToast(text: String) {
    // Idles the main looper each round, so the view model's result reaches the screen.
    runCatching { waitUntil(15_000) { waitForIdle(); ShadowToast.getTextOfLatestToast() == text } }
    assertEquals(text, ShadowToast.getTextOfLatestToast())
}
