/*
 * Holds the process-wide repository, preferences store and Coil image loader, and stores itself in
 * a static slot during onCreate. The repository is built on first access; Coil asks newImageLoader
 * for one shared loader with memory and disk caches. instance() works only after onCreate has
 * called set.
 */
package com.talvetro.app

import android.app.Application
import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.util.DebugLogger
import com.talvetro.app.data.TalvetroRepository
import com.talvetro.app.data.local.TalvetroDatabase
import com.talvetro.app.data.remote.ApiClient

/** 应用的偏好设置（搜索历史等）。 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Application 单例。持有单例 Repository + Coil ImageLoader。
 */
class TalvetroApp : Application(), ImageLoaderFactory {

    // Lazy, so the API client and database are reached only on first use, not at startup.
    val repository: TalvetroRepository by lazy {
        TalvetroRepository(ApiClient.api, TalvetroDatabase.get(this))
    }

    val prefs: DataStore<Preferences> get() = dataStore

    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .memoryCache {
            MemoryCache.Builder(this).maxSizePercent(0.25).build()
        }
        .diskCache {
            // Images are cached under cacheDir/img, capped at 512 × 1024 × 1024 = 536,870,912
            // bytes.
            DiskCache.Builder()
                .directory(cacheDir.resolve("img"))
                .maxSizeBytes(512L * 1024 * 1024)
                .build()
        }
        .crossfade(200)
        .respectCacheHeaders(true) // ETag 命中后走 304
        .logger(DebugLogger())
        .build()

    override fun onCreate() {
        super.onCreate()
        set(this)
    }

    companion object {
        @Volatile
        private var inst: TalvetroApp? = null

        fun instance(): TalvetroApp =
            inst ?: throw IllegalStateException("TalvetroApp 尚未初始化")

        internal fun set(a: TalvetroApp) {
            inst = a
        }
    }
}
