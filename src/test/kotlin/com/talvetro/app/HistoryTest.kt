/*
 * Drives the history screen end to end: it wipes the activity's own database, records two views
 * through the app's repository, opens 工具 → 浏览历史, opens one row's post and comes back, then clears
 * the list. The test writes through the same database and repository instances the running
 * activity reads, so its seeded rows are the ones the screen lists. At the end it checks both the
 * table and the UI for emptiness.
 */
package com.talvetro.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
class HistoryTest {
    /**
     * Declared before the rule so the servers are pointed at before the activity starts.
     */
    init { TestStubs.running }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun listOpensAndClearsHistory() {
        val db = TalvetroDatabase.get(rule.activity)
        val repo = (rule.activity.application as TalvetroApp).repository
        runBlocking {
            // Room refuses clearAllTables on the main thread, hence IO; without the wipe, rows
            // from the app start or earlier tests would change the count below.
            withContext(Dispatchers.IO) { db.clearAllTables() }
            repo.recordView(PostItem(1043, "水彩港口·立绘", imageCount = 3))
            repo.recordView(PostItem(1002, "猫与旧书店·场景图", state = "sold", imageCount = 2))
        }
        rule.tab("工具").performClick()
        rule.onNodeWithText("浏览历史").performClick()
        // The count label shows only once both recorded rows have reached the screen.
        rule.waitText("2 条")
        rule.onNodeWithText("猫与旧书店·场景图").assertExists()

        rule.onNodeWithText("水彩港口·立绘").performClick()
        rule.waitDescription("水彩港口 第1张")
        rule.onNodeWithContentDescription("返回").performClick()

        rule.waitText("2 条")
        rule.onNodeWithText("清空").performClick()
        rule.waitText("还没有浏览记录")
        // Reads the table itself, so a screen that merely hid rows would not pass.
        assertEquals(0, runBlocking { db.history().observeRecent().first() }.size)
        assertEquals(0, rule.onAllNodesWithText("水彩港口·立绘").fetchSemanticsNodes().size)
    }
}
