/*
 * Declares the site endpoints, each a relative "?do=..." URL resolved against the base. For
 * example, ".../app-api/" plus "?do=cats" gives ".../app-api/?do=cats". Every call is a suspend
 * function returning an ApiEnvelope of the matching model.
 */
package com.talvetro.app.data.remote

import com.talvetro.app.data.model.ApiEnvelope
import com.talvetro.app.data.model.CategoryTree
import com.talvetro.app.data.model.LatestInfo
import com.talvetro.app.data.model.PostDetail
import com.talvetro.app.data.model.PostPage
import com.talvetro.app.data.model.ShufflePage
import com.talvetro.app.data.model.SiteMeta
import com.talvetro.app.data.model.SitePage
import com.talvetro.app.data.model.TagPage
import retrofit2.http.GET
import retrofit2.http.Query

interface TalvetroApi {

    @GET("?do=cats")
    suspend fun cats(): ApiEnvelope<CategoryTree>

    @GET("?do=tags")
    suspend fun tags(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 50,
        @Query("order") order: String = "count",
    ): ApiEnvelope<TagPage>

    /**
     * Null filters are omitted from the query, so posts() with defaults sends only
     * do=posts&page=1&pageSize=20.
     */
    @GET("?do=posts")
    suspend fun posts(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("cat") cat: String? = null,
        @Query("tag") tag: String? = null,
        @Query("q") q: String? = null,
        @Query("state") state: String? = null,
        @Query("order") order: String? = null,
    ): ApiEnvelope<PostPage>

    /**
     * exclude is one string passed through unchanged, and null leaves it out.
     */
    @GET("?do=shuffle")
    suspend fun shuffle(
        @Query("count") count: Int = 24,
        @Query("exclude") exclude: String? = null,
    ): ApiEnvelope<ShufflePage>

    /**
     * With since null, only do=latest is sent.
     */
    @GET("?do=latest")
    suspend fun latest(@Query("since") since: Long? = null): ApiEnvelope<LatestInfo>

    @GET("?do=post")
    suspend fun post(@Query("cid") cid: Long): ApiEnvelope<PostDetail>

    @GET("?do=meta")
    suspend fun meta(): ApiEnvelope<SiteMeta>

    @GET("?do=page")
    suspend fun page(@Query("slug") slug: String): ApiEnvelope<SitePage>
}
