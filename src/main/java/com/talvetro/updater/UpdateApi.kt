/*
 * Builds the query URL from the config, runs one blocking OkHttp call and unwraps the JSON
 * envelope, so a caller gets either the envelope's data or an UpdateException. The body is read
 * before the status is checked, and the status is checked before any decoding.
 */
package com.talvetro.updater

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 调用 check.php：按 config 中的 appKey、接口地址、版本号和渠道查询，check() 返回 UpdateCheck。
 * HTTP 错误、解析失败或服务端报错时抛 UpdateException。
 * 请求在 Dispatchers.IO 上执行。
 */
class UpdateApi(private val config: UpdateConfig) {

    /**
     * Unknown fields in the response are skipped, so keys the server adds later do not break
     * decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    suspend fun check(): UpdateCheck = withContext(Dispatchers.IO) {
        val url = config.baseUrl.trimEnd('/') +
            "/check.php?app=${enc(config.appKey)}&version_code=${config.currentVersionCode}" +
            "&channel=${enc(config.channel)}"
        val req = Request.Builder().url(url).get().build()
        // use closes the response on every exit, including each throw inside the block.
        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw UpdateException("HTTP ${resp.code}")
            val env = runCatching { json.decodeFromString(CheckResponse.serializer(), body) }
                .getOrElse { throw UpdateException("服务端返回格式不对") }
            // A missing or blank server message falls back to the generic text.
            if (!env.ok) throw UpdateException(env.error?.message?.ifBlank { "检查更新失败" } ?: "检查更新失败")
            return@withContext env.data ?: throw UpdateException("服务端返回为空")
        }
    }

    /**
     * Only the string parameters are encoded; the version code is an Int and goes into the URL as
     * is.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
