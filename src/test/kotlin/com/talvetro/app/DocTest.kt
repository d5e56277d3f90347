package com.talvetro.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvetro.app.ui.screens.DocScreen
import com.talvetro.app.ui.theme.TalvetroTheme
import com.talvetro.app.uikit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Tall enough for the doc rows on 博主 to be on screen (that page does not scroll). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h800dp")
class DocTest {
    init { TestStubs.running }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun webView(v: View = rule.activity.window.decorView): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test fun docFromTheProfileAndAnUnknownSlug() {
        rule.tab("博主").performClick()
        rule.onNodeWithText("购买前请先阅读").performClick()
        rule.until { webView() != null }
        rule.onNodeWithText("买断协议").assertExists()
        assertTrue(shadowOf(webView()).lastLoadDataWithBaseURL.data.contains("买断后作品版权归买方所有"))

        // No page of the app links a missing slug, so the app's doc screen is shown for one directly.
        rule.activity.setContent { TalvetroTheme { DocScreen("missing", "缺页", onBack = {}) } }
        rule.waitText("页面不存在")
        rule.onNodeWithText("内容暂时取不到").assertExists()
        rule.onNodeWithText("重试").performClick()
        rule.until { siteAsked("slug=missing").size == 2 }
        rule.waitText("页面不存在")
        rule.onNodeWithText("浏览器打开").performClick()
        val open = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://site.example/missing", open.dataString)
    }
}
