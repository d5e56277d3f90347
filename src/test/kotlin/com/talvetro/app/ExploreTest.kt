package com.talvetro.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvetro.app.uikit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ExploreTest {
    init { TestStubs.running }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** How many cids each shuffle request excluded. */
    private fun excluded() = siteAsked("do=shuffle").map { r ->
        r.substringAfter("exclude=", "").split(',').count { it.isNotBlank() }
    }

    @Test fun batchesWithoutRepeatsThenStartOver() {
        val before = excluded().size
        rule.waitText("薄荷糖·场景图")
        rule.onNodeWithContentDescription("发现").performClick()
        rule.until { rule.cards().isNotEmpty() }
        val first = rule.cards()

        // 45 posts, 24 a batch: the 2nd batch excludes the 24 seen, none of them shows again.
        rule.onNodeWithText("换一批").performClick()
        rule.until { rule.cards().let { it.isNotEmpty() && it != first } }
        val second = rule.cards()
        assertTrue(second.none { it in first })
        // The 3rd finds all 45 seen: the server says exhausted, the app starts over without exclude.
        rule.onNodeWithText("换一批").performClick()
        rule.until { rule.cards().let { it.isNotEmpty() && it != second } }
        assertEquals(listOf(0, 24, 45, 0), excluded().drop(before))
    }
}
