package com.talvetro.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talvetro.app.data.local.TalvetroDatabase
import com.talvetro.app.data.model.PostItem
import com.talvetro.app.uikit.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    init { TestStubs.running }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun listOpensAndRemovesFavourites() {
        val db = TalvetroDatabase.get(rule.activity)
        val repo = (rule.activity.application as TalvetroApp).repository
        runBlocking {
            withContext(Dispatchers.IO) { db.clearAllTables() }
            repo.toggleFavorite(PostItem(1043, "水彩港口·立绘", imageCount = 3))
            Thread.sleep(5)
            repo.toggleFavorite(PostItem(1002, "猫与旧书店·场景图", state = "sold", imageCount = 2))
        }
        rule.tab("工具").performClick()
        rule.onNodeWithText("我的收藏").performClick()
        rule.waitText("2 组")
        rule.onNodeWithText("水彩港口·立绘").assertExists()

        rule.onNodeWithText("猫与旧书店·场景图").performClick()
        rule.waitDescription("猫与旧书店 第1张")
        rule.onNodeWithContentDescription("返回").performClick()

        // Newest first: the first heart is 猫与旧书店's.
        rule.waitText("2 组")
        rule.onAllNodesWithContentDescription("取消收藏")[0].performClick()
        rule.waitText("1 组")
        assertEquals(0, rule.onAllNodesWithText("猫与旧书店·场景图").fetchSemanticsNodes().size)
        assertEquals(listOf(1043L), runBlocking { db.favorites().observeAll().first() }.map { it.cid })
    }
}
