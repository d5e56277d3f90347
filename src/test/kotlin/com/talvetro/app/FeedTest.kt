package com.talvetro.app

import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.talvetro.app.data.TalvetroRepository
import com.talvetro.app.data.local.TalvetroDatabase
import com.talvetro.app.data.remote.ApiClient
import com.talvetro.app.data.remote.TalvetroApi
import com.talvetro.app.ui.feed.FeedViewModel
import com.talvetro.app.ui.screens.HomeScreen
import com.talvetro.app.ui.theme.TalvetroTheme
import com.talvetro.app.uikit.*
import java.net.ServerSocket
import okhttp3.MediaType.Companion.toMediaType
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.Retrofit
import stubs.SiteStub
import stubs.Stubs

@RunWith(AndroidJUnit4::class)
class FeedTest {
    init { TestStubs.running }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFirst(vararg titles: String) = rule.until { rule.cards().take(titles.size) == titles.toList() }

    @Test fun chipsPagingAndSwitching() {
        // Chips from cats: 设计 has children but no posts of its own, so only its children show.
        rule.waitText("插画")
        for (chip in listOf("角色立绘", "场景", "标志", "界面", "手稿")) rule.onNodeWithText(chip).assertExists()
        rule.onNodeWithText("设计").assertDoesNotExist()
        // The first chip (插画 with its children) is selected, newest first.
        waitFirst("薄荷糖·场景图", "水彩港口·立绘", "夏日汽水·插画")

        // 25 posts in 插画: scrolling to the end asks for page 2, whose cards follow, then the end footer.
        rule.onNode(grid).performScrollToIndex(19)
        rule.waitAsked("page=2&", "cat=illust")
        rule.onNode(grid).performScrollToNode(hasContentDescription("雪夜灯塔·立绘"))
        rule.waitText("已到底")

        rule.onNodeWithText("手稿").performClick()
        waitFirst("白塔·手稿", "银河列车·手稿")
        // Swiping right goes to the chip before 手稿 (界面).
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange) and hasAnyDescendant(grid))
            .performTouchInput { swipeRight() }
        waitFirst("黑猫侦探·界面稿", "石板路·界面稿")
    }

    @Test fun errorThenRetryLoadsTheFeed() {
        // The feed's repository on a port where nothing answers yet; the site stub starts there before the retry.
        val port = ServerSocket(0).use { it.localPort }
        val api = Retrofit.Builder().baseUrl("http://127.0.0.1:$port/action/app-api/")
            .addConverterFactory(ApiClient.json.asConverterFactory("application/json".toMediaType()))
            .build().create(TalvetroApi::class.java)
        val vm = FeedViewModel(TalvetroRepository(api, TalvetroDatabase.get(rule.activity)))
        rule.activity.setContent { TalvetroTheme { HomeScreen(onOpenPost = {}, onOpenSearch = {}, vm = vm) } }
        rule.waitText("重试")
        val site = SiteStub(Stubs.defaultData(), port)
        try {
            rule.onNodeWithText("重试").performClick()
            waitFirst("薄荷糖·场景图", "水彩港口·立绘")
        } finally {
            site.stop()
        }
    }
}
