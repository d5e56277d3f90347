/*
 * Holds the shared Json settings and lazily builds the single TalvetroApi instance on one OkHttp
 * client. The base URL is read from the talvetro.api.base property on first access of api.
 */
package com.talvetro.app.data.remote

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit

object ApiClient {
    val json: Json = Json {
        ignoreUnknownKeys = true
        // With explicitNulls off, null properties are left out when encoding, and a missing key
        // decodes as null for a nullable field.
        explicitNulls = false
        coerceInputValues = true // 服务端可能 null，用默认值替代
    }

    /**
     * Shared by every TalvetroApi call and created on first use.
     */
    private val okHttp: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    val api: TalvetroApi by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("talvetro.api.base") ?: "https://app-site.example/action/app-api/")
            .client(okHttp)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(TalvetroApi::class.java)
    }
}
