package com.talvetro.app.util

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 把网络图片存进系统相册：OkHttp 拉取，API 29+ 写 MediaStore（Pictures/<应用名>），
 * 更低版本写公共 Pictures 目录并触发媒体扫描。失败一律以 [Result.Failed] 返回，不抛出。
 */
object ImageDownloader {

    sealed interface Result {
        data class Ok(val fileName: String) : Result
        data class Failed(val message: String) : Result
    }

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * 文件名为「标题_序号.扩展名」，扩展名取自响应的 Content-Type（缺省 jpg）。
     */
    suspend fun download(context: Context, url: String, title: String, index: Int): Result =
        withContext(Dispatchers.IO) {
            val bytes: ByteArray
            val mime: String
            try {
                http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext Result.Failed("下载失败：HTTP ${resp.code}")
                    val type = resp.body?.contentType()
                    mime = if (type == null) "image/jpeg" else "${type.type}/${type.subtype}"
                    bytes = resp.body?.bytes() ?: ByteArray(0)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return@withContext Result.Failed("网络错误：${e.message ?: e.javaClass.simpleName}")
            }
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "jpg"
            val fileName = "${safeName(title).ifBlank { "image" }}_$index.$ext"
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveToMediaStore(context, fileName, mime, bytes)
                } else {
                    saveToPictures(context, fileName, mime, bytes)
                }
                Result.Ok(fileName)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.Failed("保存失败：${e.message ?: e.javaClass.simpleName}")
            }
        }

    /** API 29+：先以 IS_PENDING 插入，写完再放开；写失败则删掉这条记录。 */
    private fun saveToMediaStore(context: Context, fileName: String, mime: String, bytes: ByteArray) {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, mime)
            put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/${albumName(context)}")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val uri = resolver.insert(collection, values) ?: throw IllegalStateException("无法创建相册条目")
        try {
            val out = resolver.openOutputStream(uri) ?: throw IllegalStateException("无法写入相册")
            out.use { it.write(bytes) }
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            throw e
        }
    }

    /** API 28 及以下：写公共 Pictures/<应用名>/，再让媒体库扫描收录。 */
    private fun saveToPictures(context: Context, fileName: String, mime: String, bytes: ByteArray) {
        @Suppress("DEPRECATION")
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName(context))
        if (!dir.isDirectory && !dir.mkdirs()) throw IllegalStateException("无法创建目录 ${dir.path}")
        val file = File(dir, fileName)
        file.writeBytes(bytes)
        MediaScannerConnection.scanFile(context, arrayOf(file.path), arrayOf(mime), null)
    }

    /** 相册目录名：应用名，取不到时用 "Talvetro"。 */
    private fun albumName(context: Context): String {
        val info = context.applicationInfo
        val label = if (info.labelRes != 0) context.getString(info.labelRes) else info.nonLocalizedLabel?.toString()
        return safeName(label.orEmpty()).ifBlank { "Talvetro" }
    }

    /** 替换文件名里不允许的字符（/ \ : * ? " < > | 与控制字符）。 */
    private fun safeName(s: String): String =
        s.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim()
}
