/*
 * Pins how failures reach callers. A site envelope that is not ok, or ok with no data, becomes an
 * ApiException with a code and a fallback message. Album HTTP errors carry the server's code and
 * message, or http_<status> when the body has none. A full image loads from the album server,
 * while a server with another secret refuses it with 403 and bad_signature.
 */
package com.talvetro.app.data

import com.talvetro.app.FakeSiteApi
import com.talvetro.app.TestStubs
import com.talvetro.app.albumApi
import com.talvetro.app.data.model.ApiEnvelope
import com.talvetro.app.data.model.TagPage
import com.talvetro.app.repoOver
import com.talvetro.app.thrown
import com.talvetro.updater.ApiError
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import stubs.AlbumStub
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    /**
     * The repository talks to this sandbox's album server over real HTTP through Retrofit.
     */
    private val stub = TestStubs.running.album
    private val repo = AlbumRepository(albumApi(stub.baseUrl))

    /**
     * Returns code and message as a pair so one assertEquals checks both.
     */
    private fun failure(block: suspend () -> Unit) = thrown<ApiException>(block).let { it.code to it.message }

    @Test
    fun failedEnvelopesBecomeApiExceptions() {
        val api = FakeSiteApi()
        val site = repoOver(api)
        // Sets the handler, then calls tags, keeping each case to one line.
        fun answer(envelope: ApiEnvelope<TagPage>) = failure { api.onTags = { envelope }; site.tags() }
        assertEquals("denied" to "不让看", answer(ApiEnvelope(error = ApiError("denied", "不让看"))))
        // A blank message falls back to 请求失败 while the server's code is kept.
        assertEquals("denied" to "请求失败", answer(ApiEnvelope(error = ApiError("denied", " "))))
        // No error and not ok gives code unknown.
        assertEquals("unknown" to "请求失败", answer(ApiEnvelope()))
        // ok without data is a failure of its own, code empty.
        assertEquals("empty" to "服务端返回了空数据", answer(ApiEnvelope(ok = true)))
    }

    @Test
    fun albumHttpErrorsCarryTheServersCodeElseTheStatus() {
        assertEquals("need_password" to "这个相册需要密码", failure { repo.album("commission") })
        assertEquals("bad_password" to "密码不对", failure { repo.album("commission", "guess") })
        assertEquals("not_found" to "相册不存在", failure { repo.album("nope") })
        // Off the api.php path the server answers a plain-text 404.
        val lost = AlbumRepository(albumApi(stub.baseUrl + "lost/"))
        assertEquals("http_404" to "HTTP 404", failure { lost.album("spring24") })
    }

    @Test
    fun fullImageKeysAreFetchedWithTheSignature() = runBlocking {
        val bmp = repo.bitmap("042e808e0cfc1d7d", "1", "1")
        assertEquals(1600 to 1200, bmp.width to bmp.height)

        // A second album server over the same data but another secret.
        val otherSecret = AlbumStub(Stubs.defaultData(), secret = "x")
        try {
            val e = thrown<HttpException> { AlbumRepository(albumApi(otherSecret.baseUrl)).bitmap("042e808e0cfc1d7d", "1", "1") }
            assertEquals(403, e.code())
            assertTrue(e.response()!!.errorBody()!!.string().contains("bad_signature"))
        } finally {
            // Stopped in finally so the server does not outlive a failed assertion.
            otherSecret.stop()
        }
    }
}
