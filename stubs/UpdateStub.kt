// Replaces the updater's panel (UpdateConfig.baseUrl): check.php, report.php and the APK download,
// from the data file's releases; the APK is read again on every request.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * `GET check.php?app&version_code&channel`, `POST report.php` (recorded in [reports]) and
 * `GET apk/<file>`.
 */
class UpdateStub(data: File, port: Int = 0) {
    private class Release(
        val app: String,
        val channel: String,
        val versionCode: Int,
        val versionName: String,
        val changelog: String,
        val force: Boolean,
        val minVersionCode: Int,
        val file: String,
        val publishedAt: Long,
    )

    /** APK files sit next to the data file. */
    private val dir = data.absoluteFile.parentFile
    private val releases = readData(data).objects("releases").map {
        Release(
            app = it.text("app"),
            channel = it.text("channel"),
            versionCode = it.int("versionCode"),
            versionName = it.text("versionName"),
            changelog = it.text("changelog"),
            force = it.flag("force"),
            minVersionCode = it.int("minVersionCode"),
            file = it.text("file"),
            publishedAt = it.long("publishedAt"),
        )
    }
    private val reportList = CopyOnWriteArrayList<Map<String, String>>()

    private val http = StubHttp("update", port, ::handle)

    /** `http://127.0.0.1:P/` */
    val baseUrl = http.root
    val requests: List<String> get() = http.requests

    /** The forms posted to report.php, in order. */
    val reports: List<Map<String, String>> get() = reportList

    fun stop() = http.stop()

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path == "/check.php" -> ex.sendJson(200, check(ex.params()))
            path == "/report.php" && ex.requestMethod == "POST" -> {
                reportList.add(decodeForm(ex.requestBody.readBytes().toString(Charsets.UTF_8)))
                ex.sendJson(200, buildJsonObject { put("ok", true) })
            }
            path.startsWith("/apk/") -> {
                val name = path.removePrefix("/apk/")
                val file = File(dir, name)
                if (releases.none { it.file == name } || !file.isFile) return ex.sendText(404, "not found")
                ex.send(200, "application/vnd.android.package-archive", file.readBytes())
            }
            else -> ex.sendText(404, "not found")
        }
    }

    private fun check(q: Map<String, String>) = try {
        val versionCode = q["version_code"]?.toIntOrNull() ?: throw StubError(200, "bad_request", "version_code 不对")
        val ofApp = releases.filter { it.app == q["app"] }
        if (ofApp.isEmpty()) throw StubError(200, "unknown_app", "未知的应用")
        val latest = ofApp.filter { it.channel == (q["channel"] ?: "stable") }.maxByOrNull { it.versionCode }
            ?: throw StubError(200, "no_release", "这个渠道还没有发布")
        val apk = File(dir, latest.file).readBytes()
        okEnvelope(buildJsonObject {
            put("hasUpdate", latest.versionCode > versionCode)
            put("force", latest.force || versionCode < latest.minVersionCode)
            put("minVersionCode", latest.minVersionCode)
            put("latest", buildJsonObject {
                put("versionCode", latest.versionCode)
                put("versionName", latest.versionName)
                put("size", apk.size)
                put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk)))
                put("url", "${baseUrl}apk/${latest.file}")
                put("changelog", latest.changelog)
                put("publishedAt", latest.publishedAt)
            })
        })
    } catch (e: StubError) {
        errorEnvelope(e.code, e.message)
    }
}
