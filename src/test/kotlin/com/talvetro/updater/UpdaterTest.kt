package com.talvetro.updater

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talvetro.app.MainActivity
import com.talvetro.app.TestStubs
import com.talvetro.app.uikit.*
import java.io.File
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.UpdateStub

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    init { TestStubs.running }

    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * New connections to this port wait for [apkGate] (in OkHttp's proxy lookup), so the progress
     * dialog can be seen before the download, quick over loopback, ends.
     */
    @Volatile private var holdPort = -1
    private val apkGate = CountDownLatch(1)
    private val gatedProxies = object : ProxySelector() {
        override fun select(uri: URI): List<Proxy> {
            if (uri.port == holdPort) apkGate.await(15, TimeUnit.SECONDS)
            return listOf(Proxy.NO_PROXY)
        }

        override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) = Unit
    }

    @Test
    fun newerReleaseDownloadsAndInstalls() {
        val apk = ByteArray(1 shl 20) { it.toByte() }
        launchWith(release(150, force = false, apk)) { stub, _ ->
            rule.waitText("发现新版本")
            rule.onNodeWithText("版本：v1.150（1.0 MB）\n\n画廊新版").assertExists()
            rule.onNodeWithText("稍后").assertExists()
            val report = stub.reports.single()
            assertEquals(listOf("com.talvetro.app", "141", "1.4.1"), listOf(report["app"], report["vc"], report["vn"]))

            holdPort = URI(stub.baseUrl).port
            rule.onNodeWithText("立即更新").performClick()
            rule.waitText("正在下载更新…")
            rule.onNodeWithText("0%").assertExists()
            apkGate.countDown() // the download may go on now
            rule.waitText("下载完成")
            rule.onNodeWithText("安装").performClick()
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("content", intent.data?.scheme)
            assertEquals("com.talvetro.app.updater.files", intent.data?.authority)
            assertEquals("application/vnd.android.package-archive", intent.type)
            assertArrayEquals(apk, app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
        }
    }

    @Test
    fun forcedReleaseCannotBeDeferredAndATamperedApkFails() {
        launchWith(release(151, force = true, ByteArray(4096) { 7 })) { _, apk ->
            rule.waitText("需要更新")
            assertEquals(0, rule.onAllNodesWithText("稍后").fetchSemanticsNodes().size)
            apk.writeBytes(ByteArray(4096) { 8 }) // differs from the sha256 the check gave
            rule.onNodeWithText("立即更新").performClick()
            rule.waitText("更新失败")
            rule.onNodeWithText("安装包校验失败").assertExists()
            rule.onNodeWithText("重试").assertExists()
        }
    }

    @Test
    fun noNewerReleaseShowsNothing() {
        launchWith(release(141, force = false, ByteArray(16))) { stub, _ ->
            rule.waitUntil(15_000) { stub.requests.any { it.contains("/check.php") } }
            Thread.sleep(500)
            rule.waitForIdle()
            assertEquals(0, rule.onAllNodesWithText("发现新版本").fetchSemanticsNodes().size)
            assertEquals(0, rule.onAllNodesWithText("需要更新").fetchSemanticsNodes().size)
        }
    }

    /** A data file with one release of the app and its APK beside it. */
    private fun release(versionCode: Int, force: Boolean, apk: ByteArray): File {
        tmp.newFile("app.apk").writeBytes(apk)
        return tmp.newFile("data.json").apply {
            writeText(
                """{"releases":[{"app":"com.talvetro.app","channel":"stable","versionCode":$versionCode,""" +
                    """"versionName":"1.$versionCode","changelog":"画廊新版","force":$force,"minVersionCode":100,""" +
                    """"file":"app.apk","publishedAt":1}]}""",
            )
        }
    }

    /** Starts MainActivity with the updater pointed at an UpdateStub on [data], then restores the setting. */
    private fun launchWith(data: File, body: (UpdateStub, File) -> Unit) {
        val stub = UpdateStub(data)
        val before = System.getProperty("talvetro.update.base")
        val proxies = ProxySelector.getDefault()
        System.setProperty("talvetro.update.base", stub.baseUrl)
        ProxySelector.setDefault(gatedProxies)
        try {
            ActivityScenario.launch(MainActivity::class.java).use { body(stub, File(tmp.root, "app.apk")) }
        } finally {
            ProxySelector.setDefault(proxies)
            System.setProperty("talvetro.update.base", before)
            stub.stop()
        }
    }
}
