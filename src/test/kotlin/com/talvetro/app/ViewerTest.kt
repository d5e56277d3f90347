/*
 * Walks a post viewer end to end: opening the 水彩港口 card from the feed shows a three-image pager
 * with a thumbnail strip, the view lands in history, saving writes the shown image's original into
 * MediaStore, save-all reports three, and the heart adds then removes the favourite row. It ends
 * by checking that a URL the server lacks yields a 404 failure result. galleryBytes reads a saved
 * file back by its display name so its bytes can be compared with what the server serves.
 */
package com.talvetro.app

import android.content.ContentUris
import android.provider.MediaStore
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.talvetro.app.data.local.TalvetroDatabase
import com.talvetro.app.uikit.*
import com.talvetro.app.util.ImageDownloader
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Png

@RunWith(RobolectricTestRunner::class)
class ViewerTest {
    init { TestStubs.running }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun cardOpensPostThatPagesRecordsFavouritesAndSaves() {
        val ctx = rule.activity
        val db = TalvetroDatabase.get(ctx)
        // Clears a favourite left by an earlier run so the heart starts off and the first tap
        // adds.
        runBlocking { db.favorites().delete(1043) }
        // Taken before the post opens; the history check below accepts only a view stamped at or
        // after it, so an older row for 1043 cannot pass.
        val t0 = System.currentTimeMillis()
        rule.waitText("水彩港口·立绘")
        // The title may match more than one unmerged node; the first one is tapped.
        rule.onAllNodesWithText("水彩港口·立绘", useUnmergedTree = true)[0].performClick()
        rule.waitText("在售")
        rule.onNodeWithContentDescription("水彩港口 第1张").assertIsDisplayed()
        // Thumbnails are the clickable children of the node that can scroll to an index, one per
        // image: three here.
        val strip = rule.onAllNodes(hasClickAction() and hasParent(hasScrollToIndexAction()))
        strip.assertCountEquals(3)

        // Viewed: recorded in history.
        rule.waitUntil(15_000) { runBlocking { db.history().observeRecent().first() }.any { it.cid == 1043L && it.viewedAt >= t0 } }

        // Swipe to the 2nd image; saving then writes image 2's original into the gallery.
        rule.onNodeWithContentDescription("水彩港口 第1张").performTouchInput { swipeLeft() }
        rule.onNodeWithContentDescription("水彩港口 第2张").assertIsDisplayed()
        rule.onNodeWithText("保存").performClick()
        rule.untilToast("已保存到相册：水彩港口·立绘_2.png")
        // Compared with the PNG the server builds for the second image, so the saved file must be
        // that original byte for byte, not the first image or a thumbnail.
        assertArrayEquals(Png.solid(1600, 1200, 0x6725b3), galleryBytes("水彩港口·立绘_2.png"))

        // A thumbnail tap moves the pager (and the index) to that image.
        strip[2].performClick()
        // strip[2] is the third thumbnail, hence 第3张.
        rule.onNodeWithContentDescription("水彩港口 第3张").assertIsDisplayed()

        rule.onNodeWithText("全部保存").performClick()
        rule.untilToast("已全部保存（3 张）")

        // Heart on, then off, with the matching messages.
        rule.onNodeWithContentDescription("收藏").performClick()
        rule.untilToast("已收藏")
        // Checks the database row, not only the icon change.
        assertTrue(runBlocking { db.favorites().exists(1043) })
        rule.onNodeWithContentDescription("取消收藏").performClick()
        rule.untilToast("已取消收藏")
        assertFalse(runBlocking { db.favorites().exists(1043) })

        // An image URL the server doesn't have fails with its message.
        val missing = TestStubs.running.site.baseUrl.removeSuffix("action/app-api/") + "img/p1043-9-origin-1x1.png"
        // download reports the HTTP status as a Failed result rather than throwing.
        assertEquals(
            ImageDownloader.Result.Failed("下载失败：HTTP 404"),
            runBlocking { ImageDownloader.download(ctx, missing, "x", 1) },
        )
    }

    /**
     * Finds the MediaStore row by DISPLAY_NAME and reads its content; a null cursor fails at !!
     * and an empty one throws at getLong, so a save that made no row ends the test with an error.
     */
    private fun galleryBytes(name: String): ByteArray? {
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val resolver = rule.activity.contentResolver
        val where = "${MediaStore.Images.Media.DISPLAY_NAME} = ?"
        val id = resolver.query(images, arrayOf(MediaStore.Images.Media._ID), where, arrayOf(name), null)!!
            .use { it.moveToFirst(); it.getLong(0) }
        return resolver.openInputStream(ContentUris.withAppendedId(images, id))?.use { it.readBytes() }
    }
}
