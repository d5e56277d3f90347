package com.talvetro.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvetro.app.uikit.*
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ArtistsTest {
    init { TestStubs.running }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun everyArtistAndTheirTagSearch() {
        rule.tab("艺人").performClick()
        rule.waitText("12 位")
        for (name in listOf("唐糖", "沈知意", "苏青禾", "叶子澄", "顾北辰", "林雾", "白鹭", "许一帆", "江晚", "陈小满", "周野", "温岚")) {
            rule.onNode(grid).performScrollToNode(hasText(name))
        }
        // Tapping an artist searches by its tag (not by the name as a keyword).
        rule.onNode(hasText("周野") and hasClickAction()).performClick()
        rule.waitText("共 2 个结果")
        rule.until { rule.cards() == listOf("萤火河畔·标志设计", "晨雾渡口·插画") }
        assertEquals(listOf("tag=zhouye"), siteAsked("do=posts", "zhouye").map { it.substringAfter("pageSize=30&") })
    }
}
