/*
 * Checks the bottom bar: all five tabs exist, each tab keeps its own back stack while another tab
 * is shown, selecting the current tab again returns it to its root, and opening a post from the
 * feed hides the bar.
 */
package com.talvetro.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvetro.app.uikit.*
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    init { TestStubs.running }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun tabsKeepTheirStacksAndTheViewerHidesTheBar() {
        for (label in listOf("首页", "搜索", "工具", "艺人", "博主")) rule.tab(label).assertExists()
        rule.waitText("薄荷糖·场景图")

        // 工具 → 我的收藏; another tab and back: still on 我的收藏; reselecting 工具 pops to its root.
        rule.tab("工具").performClick()
        rule.onNodeWithText("我的收藏").performClick()
        // 随机看看 sits on the tools root, so its absence shows the favourites page has replaced it.
        rule.waitGone("随机看看")
        rule.tab("首页").performClick()
        rule.waitText("薄荷糖·场景图")
        rule.tab("工具").performClick()
        rule.waitText("我的收藏")
        assertFalse(rule.shown("随机看看"))
        // Selecting 工具 while already on it pops its stack back to the root.
        rule.tab("工具").performClick()
        rule.waitText("随机看看")

        rule.tab("首页").performClick()
        rule.onNodeWithText("薄荷糖·场景图").performClick()
        rule.waitAsked("do=post&cid=1044")
        // The tab labels disappear while the viewer is open; 博主 serves as the sign.
        rule.waitGone("博主")
    }
}
