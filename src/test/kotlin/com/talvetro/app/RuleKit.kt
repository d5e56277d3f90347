/*
 * Gives the JVM tests a site API whose answers they control, throwaway in-memory databases with
 * repositories over them, an album client for any base URL, and a way to assert that suspend code
 * throws. Tests swap FakeSiteApi's handlers before running the code under test, then read its call
 * log to see which requests went out and in what order.
 */
package com.talvetro.app

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.talvetro.app.data.TalvetroRepository
import com.talvetro.app.data.local.TalvetroDatabase
import com.talvetro.app.data.model.ApiEnvelope
import com.talvetro.app.data.model.CategoryTree
import com.talvetro.app.data.model.PostPage
import com.talvetro.app.data.model.ShufflePage
import com.talvetro.app.data.model.TagPage
import com.talvetro.app.data.remote.AlbumApi
import com.talvetro.app.data.remote.TalvetroApi
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import org.junit.Assert.assertThrows
import retrofit2.Retrofit

/** A site API whose answers the test sets; the calls it gets are kept in [calls]. */
class FakeSiteApi : TalvetroApi {
    /**
     * Each entry is a short text such as "tags 2" or "posts q=x tag=null" (a null prints as null);
     * tests compare or filter these strings, so changing the format breaks them.
     */
    val calls = mutableListOf<String>()
    var catTree = CategoryTree()
    /**
     * By default every handler answers with an empty page; tags, posts and shuffle are logged,
     * cats is not.
     */
    var onTags: suspend (page: Int) -> ApiEnvelope<TagPage> = { ok(TagPage()) }
    var onPosts: suspend (q: String?, tag: String?) -> ApiEnvelope<PostPage> = { _, _ -> ok(PostPage()) }
    /**
     * Unlike the others this handler is not suspend; shuffle wraps its result in ok, so a handler
     * that throws makes the call itself throw.
     */
    var onShuffle: (exclude: String?) -> ShufflePage = { ShufflePage() }

    override suspend fun cats() = ok(catTree)
    override suspend fun tags(page: Int, pageSize: Int, order: String): ApiEnvelope<TagPage> {
        calls += "tags $page"
        return onTags(page)
    }
    override suspend fun posts(page: Int, pageSize: Int, cat: String?, tag: String?, q: String?, state: String?, order: String?): ApiEnvelope<PostPage> {
        calls += "posts q=$q tag=$tag"
        return onPosts(q, tag)
    }
    override suspend fun shuffle(count: Int, exclude: String?): ApiEnvelope<ShufflePage> {
        calls += "shuffle $exclude"
        return ok(onShuffle(exclude))
    }
    /**
     * These throw NotImplementedError if reached, so code under test must not call them.
     */
    override suspend fun latest(since: Long?) = TODO()
    override suspend fun post(cid: Long) = TODO()
    override suspend fun meta() = TODO()
    override suspend fun page(slug: String) = TODO()
}

fun <T> ok(data: T) = ApiEnvelope(ok = true, data = data)

/**
 * Each call builds a new in-memory database, so no two callers share rows.
 */
fun memoryDb(): TalvetroDatabase =
    Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), TalvetroDatabase::class.java).build()

fun repoOver(api: TalvetroApi) = TalvetroRepository(api, memoryDb())

/** An AlbumApi built as AlbumApi.instance is, on another base URL. */
fun albumApi(base: String): AlbumApi = Retrofit.Builder().baseUrl(base)
    .addConverterFactory(Json { ignoreUnknownKeys = true; coerceInputValues = true }.asConverterFactory("application/json".toMediaType()))
    .build().create(AlbumApi::class.java)

/**
 * assertThrows takes a plain lambda, so runBlocking bridges the suspend block; it fails if nothing
 * or another type is thrown, and returns the caught T.
 */
inline fun <reified T : Throwable> thrown(noinline block: suspend () -> Unit): T =
    assertThrows(T::class.java) { runBlocking { block() } }
