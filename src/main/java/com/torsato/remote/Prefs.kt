/*
 * Keeps the pairing (server URL, token, pair id, relay URL), a paired flag and a recent-URL
 * history in one private SharedPreferences file, reading each value fresh on every call.
 * savePairing writes all of these keys together, and updateUrl goes through it. Both refuse URLs
 * that isLegacyLocalUrl flags. migrateToCloudOnly wipes the pairing when the stored URL or any
 * history entry is flagged. getServerUrl returns a fixed HTTPS address, while getLegacyServerUrl
 * exposes the saved one.
 */
package com.torsato.remote

import android.content.Context
import org.json.JSONArray

object Prefs {
    private const val NAME = "torsato_remote"
    private const val KEY_URL = "server_url"
    private const val KEY_TOKEN = "token"
    private const val KEY_PAIR = "pair_id"
    private const val KEY_RELAY = "relay_url"
    private const val KEY_PAIRED = "paired"
    private const val KEY_HISTORY = "url_history"

    fun isLegacyLocalUrl(url: String): Boolean {
        val u = url.trim().lowercase()
        if (u.isBlank()) return false
        if (u.contains("remote-app.example")) return false
        return u.contains("192.168.") ||
            u.contains("10.") ||
            u.contains("172.16.") ||
            u.contains("127.0.0.1") ||
            u.contains("localhost") ||
            u.contains(":8780") ||
            u.contains(":7861") ||
            u.startsWith("http://")
    }

    fun migrateToCloudOnly(ctx: Context) {
        val sp = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val url = sp.getString(KEY_URL, "").orEmpty()
        val hist = getUrlHistory(ctx)
        // Returns without touching prefs when nothing stored is flagged.
        if (!isLegacyLocalUrl(url) && hist.none { isLegacyLocalUrl(it) }) return
        // Clears the whole pairing and history, not just the flagged entry, and sets paired to
        // false so isPaired reports unpaired.
        sp.edit()
            .remove(KEY_URL)
            .remove(KEY_TOKEN)
            .remove(KEY_PAIR)
            .remove(KEY_RELAY)
            .remove(KEY_HISTORY)
            .putBoolean(KEY_PAIRED, false)
            .apply()
    }

    fun isPaired(ctx: Context): Boolean =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(KEY_PAIRED, false)

    fun getServerUrl(ctx: Context): String {
        return "https://api.remote-app.example"
    }

    fun getLegacyServerUrl(ctx: Context): String =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_URL, "").orEmpty()

    fun getToken(ctx: Context): String =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_TOKEN, "").orEmpty()

    fun getPairId(ctx: Context): String =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_PAIR, "").orEmpty()

    fun getRelayUrl(ctx: Context): String =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_RELAY, "").orEmpty()

    fun getUrlHistory(ctx: Context): List<String> {
        // The history is stored as a JSON array string. A missing key reads as "[]", unparsable
        // text yields an empty list, and blank entries are dropped.
        val raw = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .getString(KEY_HISTORY, "[]").orEmpty()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i -> arr.optString(i).takeIf { it.isNotBlank() } }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun savePairing(ctx: Context, url: String, token: String, pairId: String, relay: String = ""): Boolean {
        // Returns false without writing anything, and callers use that result to tell the user
        // why.
        if (isLegacyLocalUrl(url)) return false
        val clean = url.trim().removeSuffix("/")
        val hist = (listOf(clean) + getUrlHistory(ctx)).distinct().take(8)
        val arr = JSONArray()
        hist.forEach { arr.put(it) }
        // A single editor makes every key and the paired flag change together, and apply writes to
        // disk asynchronously.
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_URL, clean)
            .putString(KEY_TOKEN, token.trim())
            .putString(KEY_PAIR, pairId.trim())
            .putString(KEY_RELAY, relay.trim())
            .putString(KEY_HISTORY, arr.toString())
            .putBoolean(KEY_PAIRED, true)
            .apply()
        return true
    }

    fun updateUrl(ctx: Context, url: String) {
        // Changes only the URL and re-saves the current token, pair id and relay, so the new URL
        // also moves to the front of the history. A URL that is empty after trimming is ignored.
        if (isLegacyLocalUrl(url)) return
        val clean = url.trim().removeSuffix("/")
        if (clean.isEmpty()) return
        savePairing(ctx, clean, getToken(ctx), getPairId(ctx), getRelayUrl(ctx))
    }
}
