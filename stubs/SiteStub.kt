// Replaces the site API (https://app-site.example/action/app-api/, TalvetroApi) and its image host.
// Every answer is computed from the data file's site, categories, tags, posts and pages sections.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * `GET {baseUrl}?do=...` answers `{"ok":true,"data":...}`, or `{"ok":false,"error":...}` for a bad or
 * unknown request; `/img/...` serves the solid-colour PNGs its image URLs point at.
 */
class SiteStub(data: File, port: Int = 0) {
    private class Cat(val slug: String, val name: String, val children: List<Cat>)
    private class Img(val color: Int, val w: Int, val h: Int, val alt: String)
    private class Post(
        val cid: Long,
        val title: String,
        val slug: String,
        val created: Long,
        val modified: Long,
        val state: String,
        val author: String,
        val cats: List<String>,
        val tags: List<String>,
        val images: List<Img>,
    )

    private val json = readData(data)
    private val site = json.getValue("site").jsonObject
    private val cats = json.objects("categories").map { c ->
        Cat(c.text("slug"), c.text("name"), c.objects("children").map { Cat(it.text("slug"), it.text("name"), emptyList()) })
    }
    private val catNames = (cats + cats.flatMap { it.children }).associate { it.slug to it.name }
    private val tags = json.objects("tags").map { it.text("slug") to it.text("name") }
    private val tagNames = tags.toMap()

    /** Newest first. */
    private val posts = json.objects("posts").map { p ->
        Post(
            cid = p.long("cid"),
            title = p.text("title"),
            slug = p.text("slug"),
            created = p.long("created"),
            modified = p.long("modified"),
            state = p.text("state"),
            author = p.text("author"),
            cats = p.texts("cats"),
            tags = p.texts("tags"),
            images = p.objects("images").map { Img(Png.color(it.text("color")), it.int("w"), it.int("h"), it.text("alt")) },
        )
    }.sortedWith(compareByDescending<Post> { it.created }.thenByDescending { it.cid })
    private val pages = json.objects("pages")

    private val http = StubHttp("site", port, ::handle)
    private val root = http.root

    /** `http://127.0.0.1:P/action/app-api/` */
    val baseUrl = root + "action/app-api/"
    val requests: List<String> get() = http.requests

    fun stop() = http.stop()

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path == "/action/app-api/" -> ex.sendJson(200, api(ex.params()))
            path.startsWith("/img/") -> image(ex, path.removePrefix("/img/"))
            else -> ex.sendText(404, "not found")
        }
    }

    private fun api(q: Map<String, String>): JsonObject = try {
        okEnvelope(
            when (q["do"]) {
                "cats" -> cats()
                "tags" -> tags(q)
                "posts" -> posts(q)
                "shuffle" -> shuffle(q)
                "latest" -> latest(q)
                "post" -> post(q)
                "meta" -> meta()
                "page" -> page(q)
                else -> throw bad("未知的 do")
            },
        )
    } catch (e: StubError) {
        errorEnvelope(e.code, e.message)
    }

    private fun cats(): JsonObject {
        fun node(c: Cat): JsonObject = buildJsonObject {
            put("slug", c.slug)
            put("name", c.name)
            // Only posts filed under this very slug: a top with children but no own posts counts 0.
            put("count", posts.count { c.slug in it.cats })
            put("children", JsonArray(c.children.map(::node)))
        }
        return buildJsonObject { put("items", JsonArray(cats.map(::node))) }
    }

    private fun tags(q: Map<String, String>): JsonObject {
        val page = q.positive("page", 1)
        val size = q.positive("pageSize", 50)
        val counted = tags.map { (slug, name) -> Triple(slug, name, posts.count { slug in it.tags }) }
            .sortedWith(compareByDescending<Triple<String, String, Int>> { it.third }.thenBy { it.second })
        return buildJsonObject {
            put("page", page)
            put("pageSize", size)
            put("total", counted.size)
            put("items", JsonArray(counted.drop((page - 1) * size).take(size).map { (slug, name, count) ->
                buildJsonObject {
                    put("slug", slug)
                    put("name", name)
                    put("count", count)
                    put("cover", posts.firstOrNull { slug in it.tags && it.images.isNotEmpty() }?.let(::cover) ?: JsonNull)
                }
            }))
        }
    }

    private fun posts(q: Map<String, String>): JsonObject {
        val page = q.positive("page", 1)
        val size = q.positive("pageSize", 20)
        var list = posts
        q.given("cat")?.let { slug ->
            val top = cats.firstOrNull { it.slug == slug }
            val slugs = when {
                top != null -> listOf(slug) + top.children.map { it.slug }
                slug in catNames -> listOf(slug)
                else -> throw StubError(200, "not_found", "分类不存在")
            }
            list = list.filter { p -> p.cats.any { it in slugs } }
        }
        q.given("tag")?.let { slug ->
            if (slug !in tagNames) throw StubError(200, "not_found", "标签不存在")
            list = list.filter { slug in it.tags }
        }
        q.given("q")?.let { word ->
            list = list.filter { p ->
                p.title.contains(word, ignoreCase = true) ||
                    p.tags.any { tagNames[it].orEmpty().contains(word, ignoreCase = true) }
            }
        }
        q.given("state")?.let { state -> list = list.filter { it.state == state } }
        val totalPages = (list.size + size - 1) / size
        return buildJsonObject {
            put("page", page)
            put("pageSize", size)
            put("total", list.size)
            put("totalPages", totalPages)
            put("hasMore", page < totalPages)
            put("items", JsonArray(list.drop((page - 1) * size).take(size).map(::item)))
        }
    }

    private fun shuffle(q: Map<String, String>): JsonObject {
        val count = q.positive("count", 24)
        val exclude = q.given("exclude")?.split(',')?.filter { it.isNotBlank() }
            ?.map { it.trim().toLongOrNull() ?: throw bad("exclude 不对") }.orEmpty().toSet()
        val picked = posts.filter { it.cid !in exclude }.shuffled().take(count)
        return buildJsonObject {
            put("items", JsonArray(picked.map(::item)))
            put("exhausted", picked.isEmpty())
            put("count", picked.size)
        }
    }

    private fun latest(q: Map<String, String>): JsonObject {
        val since = q.given("since")?.let { it.toLongOrNull() ?: throw bad("since 不对") }
        val newer = if (since == null) posts else posts.filter { it.cid > since }
        return buildJsonObject {
            put("maxCid", posts.maxOfOrNull { it.cid } ?: 0L)
            put("total", posts.size)
            if (since != null) {
                put("isNew", newer.isNotEmpty())
                put("newCount", newer.size)
            }
            put("items", JsonArray(newer.take(20).map { p ->
                buildJsonObject {
                    put("cid", p.cid)
                    put("title", p.title)
                    put("created", p.created)
                    put("state", p.state)
                }
            }))
        }
    }

    private fun post(q: Map<String, String>): JsonObject {
        val cid = q.given("cid")?.toLongOrNull() ?: throw bad("cid 不对")
        val p = posts.firstOrNull { it.cid == cid } ?: throw StubError(200, "not_found", "文章不存在")
        return buildJsonObject {
            common(p)
            put("contentHtml", p.images.joinToString("") { "<p>${escape(it.alt)}</p>" })
            put("images", JsonArray(p.images.indices.map { i ->
                buildJsonObject {
                    for (size in SIZES.keys) put(size, imageUrl(p, i, size))
                    put("alt", p.images[i].alt)
                }
            }))
        }
    }

    private fun meta(): JsonObject {
        val contact = site.getValue("contact").jsonObject
        return buildJsonObject {
            put("title", site.text("title"))
            put("description", site.text("description"))
            put("postCount", posts.size)
            put("catCount", cats.size + cats.sumOf { it.children.size })
            put("tagCount", tags.size)
            put("thumbPatterns", JsonArray(emptyList()))
            put("contact", buildJsonObject {
                put("qq", contact.text("qq"))
                put("note", contact.text("note"))
            })
        }
    }

    private fun page(q: Map<String, String>): JsonObject {
        val slug = q.given("slug") ?: throw bad("缺少 slug")
        val p = pages.firstOrNull { it.text("slug") == slug } ?: throw StubError(200, "not_found", "页面不存在")
        return buildJsonObject {
            put("cid", p.long("cid"))
            put("title", p.text("title"))
            put("slug", slug)
            put("created", p.long("created"))
            put("modified", p.long("modified"))
            put("contentHtml", p.text("html"))
        }
    }

    /** PostItem. */
    private fun item(p: Post): JsonObject = buildJsonObject {
        common(p)
        put("slug", p.slug)
        put("imageCount", p.images.size)
        put("cover", if (p.images.isEmpty()) JsonNull else cover(p))
    }

    /** The fields a PostItem and a PostDetail share. */
    private fun JsonObjectBuilder.common(p: Post) {
        put("cid", p.cid)
        put("title", p.title)
        put("created", p.created)
        put("modified", p.modified)
        put("state", p.state)
        put("author", p.author)
        put("cats", catRefs(p))
        put("tags", tagList(p))
        put("permalink", permalink(p))
    }

    private fun catRefs(p: Post) = JsonArray(p.cats.map { slug ->
        buildJsonObject {
            put("slug", slug)
            put("name", catNames[slug].orEmpty())
        }
    })

    private fun tagList(p: Post) = JsonArray(p.tags.map { JsonPrimitive(tagNames[it] ?: it) })

    private fun permalink(p: Post) = "${root}archives/${p.cid}/"

    /** CoverUrls of the post's first image. */
    private fun cover(p: Post): JsonObject = buildJsonObject {
        for (size in SIZES.keys) put(size, imageUrl(p, 0, size))
    }

    /** `{root}img/p<cid>-<i>-<size>-<W>x<H>.png` */
    private fun imageUrl(p: Post, i: Int, size: String): String {
        val (w, h) = scaled(p.images[i], size)
        return "${root}img/p${p.cid}-$i-$size-${w}x$h.png"
    }

    /** The image scaled down to the size's width, keeping its aspect ratio (origin = full size). */
    private fun scaled(img: Img, size: String): Pair<Int, Int> {
        val w = minOf(img.w, SIZES.getValue(size) ?: img.w)
        return w to maxOf(1, (img.h.toDouble() * w / img.w).roundToInt())
    }

    private fun image(ex: HttpExchange, name: String) {
        if (name == "avatar.png") return ex.send(200, "image/png", Png.solid(128, 128, Png.color(site.text("avatarColor"))))
        val m = IMAGE_NAME.matchEntire(name) ?: return ex.sendText(404, "not found")
        val (cid, i, size, w, h) = m.destructured
        val img = posts.firstOrNull { it.cid == cid.toLongOrNull() }?.images?.getOrNull(i.toIntOrNull() ?: -1)
        // Only the exact size this stub hands out for the image.
        val dims = img?.let { scaled(it, size) }
        if (img == null || dims != w.toIntOrNull() to h.toIntOrNull()) return ex.sendText(404, "not found")
        ex.send(200, "image/png", Png.solid(dims.first, dims.second, img.color))
    }

    private fun Map<String, String>.given(key: String): String? = get(key)?.trim()?.ifEmpty { null }

    private fun Map<String, String>.positive(key: String, default: Int): Int {
        val v = given(key) ?: return default
        return v.toIntOrNull()?.takeIf { it >= 1 } ?: throw bad("$key 不对")
    }

    private fun bad(message: String) = StubError(200, "bad_request", message)

    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private companion object {
        /** Size name → target width (null = the original). */
        val SIZES = linkedMapOf("thumb" to 150, "medium" to 400, "large" to 800, "origin" to null)
        val IMAGE_NAME = Regex("""p(\d+)-(\d+)-(thumb|medium|large|origin)-(\d+)x(\d+)\.png""")
    }
}
