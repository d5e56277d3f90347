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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w390dp-h844dp")
class DocTest {
    init { TestStubs.running }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun webView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test fun pageRendersInAWebView() {
        rule.tab("博主").performClick()
        rule.onNodeWithText("版本 1.4.1").performClick()
        rule.waitUntil(15_000) { webView(rule.activity.window.decorView) != null }
        rule.onNodeWithText("关于").assertExists()
        val html = shadowOf(webView(rule.activity.window.decorView)).lastLoadDataWithBaseURL.data
        assertTrue(html, "<h2>关于 Talvetro</h2>" in html)
    }

    @Test fun unknownPageShowsErrorWithRetryAndBrowser() {
        rule.runOnUiThread { rule.activity.setContent { TalvetroTheme { DocScreen("no-such-page", "说明", onBack = {}) } } }
        rule.waitText("内容暂时取不到")
        rule.onNodeWithText("页面不存在").assertExists()
        val asked = siteAsked("slug=no-such-page").size
        rule.onNodeWithText("重试").performClick()
        rule.waitUntil(15_000) { siteAsked("slug=no-such-page").size > asked }
        rule.waitText("内容暂时取不到")

        rule.onNodeWithText("浏览器打开").performClick()
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://site.example/no-such-page", opened.dataString)
    }
}
