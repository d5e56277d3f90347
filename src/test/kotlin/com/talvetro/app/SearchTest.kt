package com.talvetro.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvetro.app.uikit.*
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SearchTest {
    init { TestStubs.running }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val field get() = rule.onNode(hasSetTextAction())

    @Test fun searchPagesEmptyHotArtistsAndRecentSearches() {
        rule.tab("搜索").performClick()
        // Hot artists from tags, most posts first.
        rule.waitText("热门艺人")
        rule.onNode(hasText("唐糖") and hasText("10")).assertExists()

        // Typing "白" then "塔" searches once, for "白塔", after the pause.
        field.performTextInput("白")
        field.performTextInput("塔")
        rule.waitText("共 1 个结果")
        assertEquals(listOf("白塔·手稿"), rule.cards())
        assertEquals(listOf("白塔"), siteAsked("q=白").map { it.substringAfter("q=") })

        // Every title has "·": 45 results, 30 a page; the end of the grid asks for page 2.
        rule.onNodeWithContentDescription("清空").performClick()
        field.performTextInput("·")
        field.performImeAction()
        rule.waitText("已显示 30 / 45")
        rule.onNode(grid).performScrollToIndex(29)
        rule.waitText("共 45 个结果")

        rule.onNodeWithContentDescription("清空").performClick()
        field.performTextInput("没有这个词")
        rule.waitAsked("q=没有这个词")
        rule.waitText("没有找到相关内容")

        // A hot artist searches its name; it and the submitted "·" are recent searches.
        rule.onNodeWithContentDescription("清空").performClick()
        rule.onNode(hasText("唐糖") and hasText("10")).performClick()
        rule.waitText("共 10 个结果")
        rule.onNodeWithContentDescription("清空").performClick()
        rule.waitText("最近搜索")
        // Each recent row has its own ×: remove "·" only.
        rule.onNode(hasText("×") and hasParent(hasText("·"))).performClick()
        rule.waitGone("·")
        rule.onNode(hasText("×") and hasParent(hasText("唐糖"))).assertExists()

        // The feed tab's own search page (a new view model) reads the same store; 清空 empties it.
        rule.tab("首页").performClick()
        rule.onNode(hasContentDescription("搜索") and !hasText("搜索")).performClick()
        rule.waitText("最近搜索")
        rule.onNodeWithText("清空").performClick()
        rule.waitGone("最近搜索")
    }
}
