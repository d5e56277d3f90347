package com.talvetro.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.talvetro.app.uikit.*
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlbumTest {
    init { TestStubs.running }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun albumsOpenDecryptedBehindPasswordAndSecureWindow() {
        rule.tab("工具").performClick()
        rule.waitText("秘密花园")
        rule.onNodeWithText("秘密花园").performClick()
        rule.waitText("封面候选")
        rule.onNodeWithText("春季手稿").assertExists()

        rule.onNodeWithText("春季手稿").performClick()
        assertEquals(0xFFBED67A.toInt(), centreColour("第 1 张"))
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, secureFlag())
        rule.onNodeWithContentDescription("第 1 张").performTouchInput { swipeLeft() }
        assertEquals(0xFFDFB0B1.toInt(), centreColour("第 2 张"))
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitText("委托草图")
        assertEquals(0, secureFlag())

        rule.onNodeWithText("委托草图").performClick()
        rule.waitText("这个相册需要访问密码")
        rule.onNode(hasSetTextAction()).performTextInput("talvetro")
        rule.onNodeWithText("进入").performClick()
        rule.waitText("密码不对，请重试")
        rule.onNode(hasSetTextAction()).performTextReplacement("talvetro2024")
        rule.onNodeWithText("进入").performClick()
        assertEquals(0xFF497445.toInt(), centreColour("第 1 张"))
    }

    /** The decrypted image's centre pixel, once it shows. */
    private fun centreColour(description: String): Int {
        rule.waitDescription(description)
        val centre = rule.onNodeWithContentDescription(description).fetchSemanticsNode().boundsInWindow.center
        val root = rule.activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        return screen.getPixel(centre.x.toInt(), centre.y.toInt())
    }

    private fun secureFlag() = rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE
}
