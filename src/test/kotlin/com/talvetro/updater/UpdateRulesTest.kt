package com.talvetro.updater

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.talvetro.app.thrown
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.UpdateStub

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun checkFailuresSayWhatWentWrong() {
        // Each base path answers check.php with a fixed status and body.
        val answers = mapOf(
            "down" to (500 to "{}"),
            "html" to (200 to "<html>"),
            "said" to (200 to """{"ok":false,"error":{"code":"x","message":"应用已下架"}}"""),
            "mute" to (200 to """{"ok":false,"error":{"code":"x","message":""}}"""),
            "none" to (200 to """{"ok":true}"""),
        )
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val (status, body) = answers.getValue(ex.requestURI.path.split('/')[1])
            ex.sendResponseHeaders(status, body.toByteArray().size.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            val messages = answers.keys.associateWith { base ->
                val config = UpdateConfig("com.talvetro.app", "http://127.0.0.1:${server.address.port}/$base/", 1)
                thrown<UpdateException> { UpdateApi(config).check() }.message
            }
            assertEquals(
                mapOf("down" to "HTTP 500", "html" to "服务端返回格式不对", "said" to "应用已下架", "mute" to "检查更新失败", "none" to "服务端返回为空"),
                messages,
            )
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun downloadIsKeptOnlyWhenItsSha256Matches() = runBlocking {
        val dir = tmp.newFolder()
        val apk = File(dir, "new.apk").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        File(dir, "data.json").writeText(
            """{"releases":[{"app":"com.talvetro.app","channel":"stable","versionCode":200,"versionName":"2.0",""" +
                """"changelog":"","force":false,"minVersionCode":1,"file":"new.apk","publishedAt":0}]}""",
        )
        val stub = UpdateStub(File(dir, "data.json"))
        try {
            suspend fun download(tamper: Boolean): UpdateState {
                val m = UpdateManager(ApplicationProvider.getApplicationContext(), UpdateConfig("com.talvetro.app", stub.baseUrl, 141))
                m.check()
                withTimeout(10_000) { m.state.first { it.phase == UpdatePhase.AVAILABLE } }
                if (tamper) apk.appendBytes(byteArrayOf(1))
                m.download()
                return withTimeout(10_000) { m.state.first { it.phase == UpdatePhase.DOWNLOADED || it.phase == UpdatePhase.ERROR } }
                    .also { m.close() }
            }
            assertEquals(UpdatePhase.DOWNLOADED to null, download(tamper = false).let { it.phase to it.error })
            assertEquals(UpdatePhase.ERROR to "安装包校验失败", download(tamper = true).let { it.phase to it.error })
        } finally {
            stub.stop()
        }
    }
}
