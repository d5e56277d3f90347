/*
 * Declares suspend Retrofit calls to an album server's api.php, where the do query parameter picks
 * the action. Most calls decode JSON into ApiEnvelope wrappers, while blob and thumb hand back the
 * raw ResponseBody. The companion builds one shared instance lazily and reads baseUrl only at that
 * moment, so setting the property afterwards has no effect.
 */
package com.talvetro.app.data.remote

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.talvetro.app.data.model.AlbumDetail
import com.talvetro.app.data.model.AlbumKeys
import com.talvetro.app.data.model.AlbumListData
import com.talvetro.app.data.model.ApiEnvelope
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * 「相册」模式数据源。
 */
interface AlbumApi {
    @GET("api.php?do=keys")
    suspend fun keys(@Query("ids") ids: String, @Query("t") t: String, @Query("s") s: String): ApiEnvelope<AlbumKeys>

    @GET("api.php?do=albums")
    suspend fun albums(): ApiEnvelope<AlbumListData>

    @GET("api.php?do=album")
    suspend fun album(@Query("uid") uid: String, @Query("pw") pw: String? = null): ApiEnvelope<AlbumDetail>

    /**
     * The body is returned undecoded, and the caller must read and close it to free the
     * connection.
     */
    @GET("api.php?do=blob")
    suspend fun blob(@Query("uid") uid: String, @Query("rev") rev: String, @Query("v") v: String): ResponseBody

    @GET("api.php?do=thumb")
    suspend fun thumb(@Query("uid") uid: String, @Query("rev") rev: String, @Query("v") v: String): ResponseBody

    companion object {
        /** The album server; the setting talvetro.album.base points it elsewhere. */
        val baseUrl: String get() = System.getProperty("talvetro.album.base") ?: "https://album-tools.example/"

        val instance: AlbumApi by lazy {
            // coerceInputValues replaces a JSON null for a non-null field that has a default with
            // that default.
            val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
            val http = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .build()
            Retrofit.Builder().baseUrl(baseUrl)
                .client(http)
                .addConverterFactory(json.asConverterFactory("application/json".toMediaType())).build()
                .create(AlbumApi::class.java)
        }
    }
}
