/*
 * Wraps the album API for listing albums, opening one with an optional password, pinging the
 * server, and loading thumbnails and full images as bitmaps. Every API call goes through unwrap,
 * which turns an ok=false or empty envelope into an ApiException. Failed HTTP calls are mapped to
 * ApiException too, using the server's own code and message where the body provides them. A full
 * image takes three steps in order: sign the ids, fetch the per-image key, then download the blob
 * and decrypt it with that key.
 */
package com.talvetro.app.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.talvetro.app.data.model.AlbumDetail
import com.talvetro.app.data.model.AlbumItem
import com.talvetro.app.data.model.ApiEnvelope
import com.talvetro.app.data.remote.AlbumApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.HttpException

/**
 * Private album access: album list and detail, cover thumbs, and the signed-key
 * fetch plus container decrypt that yields the full image bitmap.
 */
class AlbumRepository(private val api: AlbumApi = AlbumApi.instance) {

    /**
     * Any failed envelope throws before the albums list is read.
     */
    suspend fun albums(): List<AlbumItem> = api.albums().unwrap().albums

    /** A blank password is sent as none. */
    suspend fun album(uid: String, pw: String? = null): AlbumDetail {
        return try {
            // A blank password becomes null, so Retrofit leaves it out of the request.
            api.album(uid, pw?.takeIf { it.isNotBlank() }).unwrap()
        } catch (e: HttpException) {
            // Only HTTP failures are remapped. Envelope errors from unwrap already arrive as
            // ApiException.
            throw mapHttpError(e)
        }
    }

    private val errJson = Json { ignoreUnknownKeys = true }

    /**
     * Turn a failed album call into the server's own error code + message, read from
     * an {"error":{"code":...,"message":...}} body. Falls back to an HTTP-code label
     * when the body isn't that shape.
     */
    private fun mapHttpError(e: HttpException): ApiException {
        // The error body can be read only once. A read failure or missing body leaves an empty
        // string, which then fails JSON parsing and falls back.
        val raw = runCatching { e.response()?.errorBody()?.string() }.getOrNull().orEmpty()
        val err = runCatching { errJson.parseToJsonElement(raw).jsonObject["error"]?.jsonObject }.getOrNull()
        // For example, a 404 with an HTML body gives code "http_404" and message "HTTP 404".
        val code = err?.get("code")?.jsonPrimitive?.contentOrNull ?: "http_${e.code()}"
        val msg = err?.get("message")?.jsonPrimitive?.contentOrNull ?: "HTTP ${e.code()}"
        return ApiException(code, msg)
    }

    /** Album server answers the ping with a non-5xx status; any failure counts as down. */
    suspend fun albumServerOk(): Boolean = runCatching {
        // trimEnd avoids a double slash before api.php.
        val url = AlbumApi.baseUrl.trimEnd('/') + "/api.php?do=ping"
        val req = Request.Builder().url(url).get().build()
        // use closes the response body. Any 4xx still counts as up.
        healthHttp.newCall(req).execute().use { it.code < 500 }
    }.getOrDefault(false)

    /**
     * This is a separate client with short timeouts, so a dead server fails the ping within
     * seconds.
     */
    private val healthHttp = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build()

    /** Small cover thumb, decoded as is. */
    suspend fun thumb(uid: String, rev: String, v: String): Bitmap {
        val bytes = api.thumb(uid, rev, v).use { it.bytes() }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw ApiException("thumb_decode", "缩略图解码失败")
    }

    /**
     * Signs `keys|<ids>|<ts>` with HMAC-SHA256 and returns (ts, hex signature).
     * A blank secret yields an empty, unsigned pair.
     */
    private fun signKeys(ids: String): Pair<String, String> {
        val secret = "ALBUM_SIGNING_SECRET_PLACEHOLDER"
        if (secret.isBlank()) return "" to ""
        // The timestamp is Unix seconds and is part of the signed message.
        val t = (System.currentTimeMillis() / 1000).toString()
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val sig = mac.doFinal("keys|$ids|$t".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return t to sig
    }

    /**
     * The full image: fetch the per-image key with a signed request, download the
     * encrypted container, decrypt it and decode the result.
     */
    suspend fun bitmap(uid: String, rev: String, v: String): Bitmap {
        // For example, uid "a1" and rev "3" give ids "a1:3". The same string is both signed and
        // sent.
        val ids = "$uid:$rev"
        val (t, s) = signKeys(ids)
        // The returned keys map is looked up by uid alone.
        val key = api.keys(ids, t, s).unwrap().keys[uid]
            ?: throw ApiException("no_key", "服务端没有下发这张图的密钥")
        val blob = try {
            api.blob(uid, rev, v).use { it.bytes() }
        } catch (e: HttpException) {
            // Surface the server's reason instead of a bare HTTP code.
            val reason = e.response()?.errorBody()?.string()?.take(200)?.trim()
            // The body is cut to 200 characters, then trimmed. An empty result uses the generic
            // message.
            throw ApiException("blob_http_${e.code()}", reason.takeIf { !it.isNullOrBlank() } ?: "服务端处理图片失败")
        }
        // Decryption needs the uid as well as the fetched key.
        val webp = AlbumCrypto.decrypt(blob, key, uid)
        return BitmapFactory.decodeByteArray(webp, 0, webp.size)
            ?: throw ApiException("decode", "图片解码失败")
    }

    /**
     * Same rule as the file-level unwrap: ok=false throws the server's code and message, and null
     * data throws "empty".
     */
    private fun <T> ApiEnvelope<T>.unwrap(): T {
        if (!ok) throw ApiException(error?.code ?: "unknown", error?.message?.ifBlank { "请求失败" } ?: "请求失败")
        return data ?: throw ApiException("empty", "服务端返回了空数据")
    }

}
