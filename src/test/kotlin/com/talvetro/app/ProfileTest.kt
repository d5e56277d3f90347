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
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ProfileTest {
    init { TestStubs.running }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun siteMetaContactAndToolsLink() {
        rule.tab("博主").performClick()
        rule.waitText("Talvetro 画廊")
        rule.onNodeWithText("原创插画、设计稿与手稿的展示站，可约稿、可买断。").assertExists()
        // 45 posts, 12 artists, 7 categories (3 tops and 4 children).
        for (count in listOf("45", "12", "7")) rule.onNodeWithText(count).assertExists()

        rule.onNodeWithText("购买 / 合作").performClick()
        assertEquals("QQ / VX：800246135", ShadowToast.getTextOfLatestToast())

        rule.onNodeWithText("更多实用功能").performClick()
        rule.waitText("随机看看")
    }
}
