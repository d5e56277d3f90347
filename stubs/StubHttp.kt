// Shared plumbing of the stand-in servers (SiteStub, AlbumStub, UpdateStub): a loopback HttpServer
// that logs every request, reply helpers, and readers for the data file.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Serves every path on 127.0.0.1:[port] (0 = any free port), prints each request as
 * `[name] GET /path?query`, keeps it in [requests] and hands the exchange to [handle].
 */
class StubHttp(private val name: String, port: Int, private val handle: (HttpExchange) -> Unit) {
    private val log = CopyOnWriteArrayList<String>()
    private val pool = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        executor = pool
        createContext("/") { serve(it) }
        start()
    }

    /** `http://127.0.0.1:P/` */
    val root: String = "http://127.0.0.1:${server.address.port}/"
    val requests: List<String> get() = log

    private fun serve(ex: HttpExchange) {
        val line = "${ex.requestMethod} ${ex.requestURI}"
        println("[$name] $line")
        log.add(line)
        try {
            handle(ex)
        } catch (e: Exception) {
            runCatching { ex.sendText(500, e.toString()) }
        } finally {
            ex.close()
        }
    }

    fun stop() {
        server.stop(0)
        pool.shutdown()
    }
}

/** A failed request: HTTP [status] (the site and update stubs answer 200 anyway) plus the envelope's code. */
class StubError(val status: Int, val code: String, override val message: String) : Exception(message)

fun HttpExchange.params(): Map<String, String> = decodeForm(requestURI.rawQuery.orEmpty())

/** Parses `a=1&b=x%20y` (a query string or a form body). */
fun decodeForm(raw: String): Map<String, String> =
    raw.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to
            URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }

fun HttpExchange.send(status: Int, type: String, body: ByteArray) {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.write(body)
}

fun HttpExchange.sendText(status: Int, text: String) =
    send(status, "text/plain; charset=utf-8", text.toByteArray(Charsets.UTF_8))

fun HttpExchange.sendJson(status: Int, body: JsonElement) =
    send(status, "application/json; charset=utf-8", body.toString().toByteArray(Charsets.UTF_8))

/** `{"ok":true,"data":data}` */
fun okEnvelope(data: JsonElement): JsonObject = buildJsonObject {
    put("ok", true)
    put("data", data)
}

/** `{"ok":false,"error":{"code","message"}}` */
fun errorEnvelope(code: String, message: String): JsonObject = buildJsonObject {
    put("ok", false)
    put("error", buildJsonObject {
        put("code", code)
        put("message", message)
    })
}

fun readData(file: File): JsonObject = Json.parseToJsonElement(file.readText()).jsonObject

fun JsonObject.text(key: String): String = getValue(key).jsonPrimitive.content

fun JsonObject.textOrNull(key: String): String? = get(key)?.jsonPrimitive?.contentOrNull

fun JsonObject.int(key: String): Int = getValue(key).jsonPrimitive.int

fun JsonObject.long(key: String): Long = getValue(key).jsonPrimitive.long

fun JsonObject.flag(key: String): Boolean = get(key)?.jsonPrimitive?.booleanOrNull ?: false

fun JsonObject.objects(key: String): List<JsonObject> = (get(key) as? JsonArray)?.map { it.jsonObject }.orEmpty()

fun JsonObject.texts(key: String): List<String> = (get(key) as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()

fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

fun unhex(hex: String): ByteArray = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
