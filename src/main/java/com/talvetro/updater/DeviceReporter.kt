/*
 * Each report call sends one form-encoded POST built from the app key, a persistent random device
 * ID, build and OS fields, the current version from UpdateConfig and the screen metrics. deviceId
 * reads the ID from private shared preferences, creating it on first use, and screenInfo formats
 * the display size. One OkHttp client is shared by every call.
 */
package com.talvetro.updater

import android.content.Context
import android.os.Build
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Best-effort device/version telemetry. Fires a single lightweight POST to
 * the panel's /report.php with device model + current version. Never throws,
 * never surfaces errors to the user.
 */
internal object DeviceReporter {

    private const val PREFS = "app_updater_device"
    private const val KEY_ID = "device_id"

    /**
     * These timeouts cap how long the blocking call below can hold an IO thread.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Runs on the IO dispatcher; any failure is swallowed. */
    suspend fun report(context: Context, config: UpdateConfig): Unit = withContext(Dispatchers.IO) {
        runCatching {
            val form = FormBody.Builder()
                .add("app", config.appKey)
                .add("device_id", deviceId(context))
                .add("model", Build.MODEL.orEmpty())
                .add("brand", Build.BRAND.orEmpty())
                .add("mfr", Build.MANUFACTURER.orEmpty())
                .add("os", "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
                .add("vc", config.currentVersionCode.toString())
                .add("vn", config.currentVersionName)
                .add("screen", screenInfo(context))
                .build()

            // trimEnd keeps exactly one slash before report.php, whether or not the base URL ends
            // in one or more slashes.
            val url = config.baseUrl.trimEnd('/') + "/report.php"
            val req = Request.Builder().url(url).post(form).build()
            // execute blocks, hence the IO dispatcher; the response is only closed, so its status
            // and body are ignored.
            http.newCall(req).execute().use { it.close() }
        }
    }

    private fun deviceId(context: Context): String {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = sp.getString(KEY_ID, null)
        // A missing or blank stored value is regenerated; otherwise the same ID is reused on every
        // later call.
        if (!existing.isNullOrBlank()) return existing
        // A UUID string has 36 characters, four of them hyphens, so this leaves 32 hex characters.
        val fresh = UUID.randomUUID().toString().replace("-", "")
        // apply saves in the background, so this returns without waiting for the write to finish.
        sp.edit().putString(KEY_ID, fresh).apply()
        return fresh
    }

    private fun screenInfo(context: Context): String {
        val dm = context.resources.displayMetrics
        // Gives width x height @ dpi, e.g. 1080x2400@420.
        return "${dm.widthPixels}x${dm.heightPixels}@${dm.densityDpi}"
    }
}
