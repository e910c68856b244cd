/*
 * Fetches the sync document from the cloud endpoint and caches its raw JSON, latest version code
 * and fetch time in private preferences. It then turns the document into a SyncResult. If the
 * request fails, returns an error status or yields unparseable JSON, the result falls back to any
 * cached sync. isUpToDate, cachedModelsJson and chatGreeting only read that cache, so they reflect
 * the last successful sync.
 */
package com.torsato.remote

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Cloud sync of UI texts, models and update info, cached in preferences. */
object AppBootstrap {
    private const val PREFS = "torsato_bootstrap"
    private const val KEY_SYNC_JSON = "sync_json"
    private const val KEY_SYNC_CODE = "sync_version_code"
    private const val KEY_SYNC_TIME = "sync_time"

    /**
     * This shared client is visible within the module; its 60-second read timeout bounds how long
     * sync can block on the IO dispatcher.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    data class SyncResult(
        val ok: Boolean,
        val needsApk: Boolean,
        val latestVersionName: String,
        val downloadUrl: String,
        val message: String
    )

    suspend fun sync(context: Context): SyncResult = withContext(Dispatchers.IO) {
        val base = AppConfig.cloudBaseUrl().removeSuffix("/")
        // The version code sent here is also the upper bound checked in isUpToDate.
        val url = "$base/api/app/sync?current_version_code=${BuildConfig.VERSION_CODE}"
        try {
            val req = Request.Builder().url(url).get().build()
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string() ?: "{}"
                if (!resp.isSuccessful) {
                    return@use cachedOrFallback("Сервер недоступен — офлайн-режим")
                }
                // Parsing happens before anything is written, so a malformed body throws into the
                // catch below and leaves the previous cache intact.
                val j = JSONObject(body)
                val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                prefs.edit()
                    .putString(KEY_SYNC_JSON, body)
                    .putInt(KEY_SYNC_CODE, j.optInt("latest_version_code", 0))
                    .putLong(KEY_SYNC_TIME, System.currentTimeMillis())
                    .apply()
                SyncResult(
                    ok = true,
                    needsApk = j.optBoolean("needs_apk", false),
                    latestVersionName = j.optString("latest_version_name", "?"),
                    downloadUrl = j.optString("download_url", "https://app.example/download/app.apk"),
                    message = j.optString("changelog", "Синхронизировано")
                )
            }
        } catch (e: Throwable) {
            // Any Throwable, network or JSON, lands here; its message is shown only when no cache
            // exists.
            cachedOrFallback(e.message ?: "Нет сети")
        }
    }

    /**
     * Success here only means a cache exists; version name and link are fixed values and needsApk
     * is false, so offline results never prompt an update.
     */
    internal fun cachedOrFallback(reason: String): SyncResult {
        val cached = lastSyncJson()
        return SyncResult(
            ok = cached != null,
            needsApk = false,
            latestVersionName = "4.0.0",
            downloadUrl = "https://app.example/download/app.apk",
            message = if (cached != null) "Офлайн · данные из кэша" else reason
        )
    }

    fun lastSyncJson(): JSONObject? {
        return try {
            val raw = TorsatoApp.instance
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_SYNC_JSON, null) ?: return null
            JSONObject(raw)
        } catch (_: Exception) {
            null
        }
    }

    fun isUpToDate(): Boolean {
        val cached = TorsatoApp.instance
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_SYNC_CODE, 0)
        // A stored code of 0 (never synced, or latest_version_code absent) counts as not current;
        // with build code 42, cached 40 or 42 counts as current and 43 does not.
        return cached in 1..BuildConfig.VERSION_CODE
    }

    fun cachedModelsJson(): JSONObject? {
        val sync = lastSyncJson() ?: return null
        val arr = sync.optJSONArray("models") ?: return null
        // Rewraps the cached models array under the same key, matching the sync document's shape.
        return JSONObject().put("models", arr)
    }

    fun chatGreeting(): String {
        val ui = lastSyncJson()?.optJSONObject("ui")
        // The built-in greeting is used only when no sync is cached or it lacks a ui object.
        return ui?.optString("chat_greeting") ?: "Привет! Я Torsato."
    }
}
