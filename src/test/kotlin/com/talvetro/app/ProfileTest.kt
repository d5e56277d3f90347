/*
 * Checks the 博主 tab: the site name and blurb from the meta answer, the three counters, that
 * tapping the contact line shows its text as a toast, that 更多实用功能 switches to the tools tab, and
 * that a document link requests its page. It runs on a fixed 390×844 dp screen.
 */
package com.talvetro.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvetro.app.uikit.*
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w390dp-h844dp")
class ProfileTest {
    init { TestStubs.running }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun siteMetaContactAndLinks() {
        rule.tab("博主").performClick()
        rule.waitText("Talvetro 画廊")
        rule.waitText("原创插画、设计稿与手稿的展示站，可约稿、可买断。")
        // Counted by the stub from its data: 45 posts, 12 artists, 3 + 4 categories.
        for (count in listOf("45", "12", "7")) rule.onNodeWithText(count).assertExists()

        rule.onNodeWithText("QQ / VX：800246135").performClick()
        rule.waitForIdle()
        // Robolectric's ShadowToast keeps the latest toast, so the tap's message can be read back
        // exactly.
        assertEquals("QQ / VX：800246135", ShadowToast.getTextOfLatestToast())

        rule.onNodeWithText("更多实用功能").performClick()
        rule.waitText("随机看看")
        rule.tab("博主").performClick()
        rule.waitText("购买前请先阅读")
        rule.onNodeWithText("购买前请先阅读").performClick()
        // The document request must carry both the page action and the slug.
        rule.waitAsked("do=page", "slug=2888")
    }
}
