/*
 * Covers the tools tab: opening it pings the album server, only the unbuilt download tool carries
 * SOON, each tool opens its own page, the album entry stays while its server answers, and 随机看看
 * opens a post. A second test points the album setting at a port where nothing listens and checks
 * that the entry is left out while the other tools remain.
 */
package com.talvetro.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvetro.app.data.remote.AlbumApi
import com.talvetro.app.uikit.*
import java.net.ServerSocket
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Tall enough for the whole tool list to be laid out. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h800dp")
class ToolsTest {
    init { TestStubs.running }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun toolsOpenTheirPagesAndARandomPost() {
        // The album stub is shared within the sandbox, so the pings already seen are counted first
        // and the check below needs a new one.
        val pings = TestStubs.running.album.requests.count { "do=ping" in it }
        rule.tab("工具").performClick()
        rule.until { TestStubs.running.album.requests.count { "do=ping" in it } > pings }
        // Only the tool not yet built carries SOON.
        rule.onNode(hasText("一键下载") and hasText("SOON")).assertExists()
        // useUnmergedTree counts the badge as its own node, which the merged tree could fold into
        // its row.
        rule.onAllNodesWithText("SOON", useUnmergedTree = true).assertCountEquals(1)

        rule.onNodeWithText("我的收藏").performClick()
        rule.waitGone("浏览历史")
        assertTrue(rule.shown("我的收藏"))
        rule.tab("工具").performClick()
        rule.onNodeWithText("浏览历史").performClick()
        rule.waitGone("我的收藏")
        assertTrue(rule.shown("浏览历史"))
        rule.tab("工具").performClick()
        // The album server answered its ping: its entry stays.
        rule.onNodeWithText("秘密花园").assertExists()

        // The same baseline idea for post requests: the random pick must add at least one.
        val posts = siteAsked("do=post&").size
        rule.onNodeWithText("随机看看").performClick()
        rule.waitGone("博主")
        rule.until { siteAsked("do=post&").size > posts }
    }

    @Test fun albumLeftOutWhileItsServerDoesNotAnswer() {
        AlbumApi.instance // bound to the album stub before the setting points elsewhere
        val base = System.getProperty("talvetro.album.base")
        // ServerSocket(0) takes a free port and use closes it at once, so the URL points at a port
        // with nothing listening.
        System.setProperty("talvetro.album.base", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        try {
            rule.tab("工具").performClick()
            rule.waitGone("秘密花园")
            rule.onNodeWithText("随机看看").assertExists()
        } finally {
            // The property is JVM-wide, so it is put back even when an assertion fails.
            System.setProperty("talvetro.album.base", base)
        }
    }
}
