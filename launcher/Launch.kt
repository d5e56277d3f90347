// The start command (`mvn -B -Plaunch test`, see README): starts the stand-in servers from stubs/, opens the app the
// way a user does (TalvetroApp + MainActivity, under Robolectric), prints what the first screen shows and writes a
// screenshot of it to target/screenshots/start.png. A launcher, not a test: only the `launch` profile compiles it.
package launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.talvetro.app.MainActivity
import com.talvetro.app.uikit.until
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class Launch {
    private val stubs = Stubs.start().also { it.pointApp() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The feed is up once its first page has come and the covers it names are being fetched.
        rule.until { stubs.site.requests.any { "/img/" in it } }
        repeat(6) { Thread.sleep(500); rule.waitForIdle() }
        val texts = SemanticsMatcher("shows text") {
            SemanticsProperties.Text in it.config || SemanticsProperties.ContentDescription in it.config
        }
        println("==== What the first screen shows ====")
        rule.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            val desc = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
            println(listOfNotNull(text, desc?.let { "[$it]" }).joinToString(" "))
        }
        val root = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("==== Screenshot: ${out.absolutePath} (${bmp.width}x${bmp.height}) ====")
        stubs.stop()
    }
}
