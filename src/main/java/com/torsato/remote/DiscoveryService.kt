/*
 * Finds a reachable PC API address for a phone that is already paired, and turns QR code text into
 * pairing settings. resolveAndSave gathers candidate base URLs from a relay, the saved history, a
 * UDP beacon and a LAN probe. It then tries each candidate through the discover endpoint, a health
 * check and finally the bootstrap endpoint, and saves the first one that answers. The private
 * fetch helpers share one OkHttp client and turn every failure into null. The companion parsers
 * need no instance.
 */
package com.torsato.remote

import android.content.Context
import android.net.Uri
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class DiscoveryService(private val context: Context) {

    /**
     * One client serves every probe, so each HTTP attempt can wait up to 8 s to connect and 12 s
     * per read; this bounds how long a dead candidate stalls the loops below, which run one
     * request at a time.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    suspend fun resolveAndSave(): Result<BootstrapConfig> = withContext(Dispatchers.IO) {
        val token = Prefs.getToken(context)
        val pairId = Prefs.getPairId(context)
        // Both values come from an earlier QR scan, so without them the method fails before any
        // network traffic.
        if (token.isEmpty() || pairId.isEmpty()) {
            return@withContext Result.failure(
                IllegalStateException("Нужно один раз отсканировать QR на ПК")
            )
        }

        val candidates = mutableListOf<String>()
        Prefs.getRelayUrl(context).takeIf { it.isNotBlank() }?.let { relay ->
            fetchRelay(relay)?.let { candidates.add(it) }
        }
        candidates.addAll(Prefs.getUrlHistory(context))

        udpDiscover(pairId)?.let { candidates.add(it) }
        scanLanDiscover(pairId)?.let { candidates.add(it) }

        // distinct keeps the first occurrence, so the relay answer outranks history, which
        // outranks the UDP and LAN results. All discovery finishes before any candidate is tried.
        val ordered = candidates.distinct()
        for (base in ordered) {
            // The discover reply names the real API address, and that address, not base, is stored
            // and returned.
            fetchDiscover(base, pairId)?.let { apiUrl ->
                val cfg = BootstrapConfig(apiUrl, token, pairId, Prefs.getRelayUrl(context))
                Prefs.updateUrl(context, apiUrl)
                return@withContext Result.success(cfg)
            }
            // Fallback for a base that has no discover endpoint but is itself a working API.
            if (CloudApiClient(token, base).health().isSuccess) {
                Prefs.updateUrl(context, base)
                return@withContext Result.success(
                    BootstrapConfig(base, token, pairId, Prefs.getRelayUrl(context))
                )
            }
        }

        // This pass runs only if no candidate passed either check above, and a config is returned
        // only when savePairing reports true.
        for (base in ordered) {
            fetchBootstrap(base, token)?.let { config ->
                if (Prefs.savePairing(context, config.apiUrl, config.token, config.pairId, config.relayUrl ?: "")) {
                    return@withContext Result.success(config)
                }
            }
        }

        Result.failure(
            IllegalStateException("ПК недоступен. Запусти RUN_WEB.bat и отсканируй QR заново.")
        )
    }

    private fun fetchRelay(relay: String): String? = try {
        val req = Request.Builder().url(relay).get().build()
        // use closes the response, and because use is inline, the return null inside it leaves
        // fetchRelay itself.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val j = JSONObject(resp.body?.string() ?: return null)
            // A missing key gives an empty string, which fails the http check and yields null.
            j.optString("api_url").takeIf { it.startsWith("http") }
        }
    } catch (_: Exception) {
        null
    }

    private fun fetchDiscover(base: String, pairId: String): String? = try {
        val req = Request.Builder()
            .url("${base.removeSuffix("/")}/api/discover/$pairId")
            .get()
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val j = JSONObject(resp.body?.string() ?: return null)
            j.optString("api_url").takeIf { it.startsWith("http") }
        }
    } catch (_: Exception) {
        null
    }

    private fun fetchBootstrap(base: String, token: String): BootstrapConfig? = try {
        val req = Request.Builder()
            .url("${base.removeSuffix("/")}/api/bootstrap")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val j = JSONObject(resp.body?.string() ?: return null)
            // token falls back to the one sent when the reply omits it, and a blank relay_url
            // becomes null.
            BootstrapConfig(
                apiUrl = j.optString("api_url"),
                token = j.optString("token", token),
                pairId = j.optString("pair_id"),
                relayUrl = j.optString("relay_url").takeIf { it.isNotBlank() },
            )
        }
    } catch (_: Exception) {
        null
    }

    private fun udpDiscover(pairId: String, timeoutMs: Int = 4000): String? {
        val socket = try {
            DatagramSocket()
        } catch (_: Exception) {
            return null
        }
        return try {
            socket.use { s ->
                s.soTimeout = timeoutMs
                val buf = ByteArray(4096)
                val deadline = System.currentTimeMillis() + timeoutMs
                while (System.currentTimeMillis() < deadline) {
                    val pkt = DatagramPacket(buf, buf.size)
                    s.receive(pkt)
                    // Beacon packets are "TORSATO|" followed by a JSON payload.
                    val text = String(pkt.data, 0, pkt.length, Charsets.UTF_8)
                    if (!text.startsWith("TORSATO|")) continue
                    val j = JSONObject(text.removePrefix("TORSATO|"))
                    // Beacons for other pairings are skipped, and the first matching beacon
                    // decides the result.
                    if (j.optString("pair_id") != pairId) continue
                    return j.optString("api_url").takeIf { it.startsWith("http") }
                }
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun scanLanDiscover(pairId: String): String? {
        val prefixes = mutableSetOf<String>()
        Prefs.getUrlHistory(context).forEach { url ->
            if (url.contains("192.168") || url.contains("10.") || url.contains("172.")) {
                prefixes.add(url.removeSuffix("/"))
            }
        }
        val candidates = mutableListOf<String>()
        candidates.addAll(prefixes)
        listOf("192.168.0", "192.168.1", "192.168.31", "192.168.100", "10.0.0", "172.16.0").forEach { net ->
            listOf(1, 2, 10, 50, 100, 113, 150, 200, 254).forEach { last ->
                candidates.add("http://$net.$last:7861")
            }
        }
        for (base in candidates.distinct().take(48)) {
            fetchDiscover(base, pairId)?.let { return it }
        }
        return null
    }

    companion object {
        fun parseQrText(text: String): BootstrapConfig? {
            // The byte-order mark is removed only when it is the first character left after
            // trimming.
            var t = text.trim().removePrefix("\uFEFF")
            // The length check stops a lone quote character from being read as a quoted string.
            if (t.length >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
                t = t.substring(1, t.length - 1)
            }
            // Attempts run from strictest to loosest: raw JSON, URL-decoded JSON, a torsato link,
            // any URI with short or long query names, and then fragments inside surrounding text.
            parseQrJson(t)?.let { return it }
            try {
                val decoded = URLDecoder.decode(t, Charsets.UTF_8.name())
                if (decoded != t) parseQrJson(decoded)?.let { return it }
            } catch (_: Throwable) {
            }
            try {
                val uri = Uri.parse(t)
                parseDeepLink(uri)?.let { return it }
                val pair = uri.getQueryParameter("p") ?: uri.getQueryParameter("pair_id")
                val token = uri.getQueryParameter("t") ?: uri.getQueryParameter("token")
                val api = uri.getQueryParameter("u") ?: uri.getQueryParameter("api_url")
                // All three values must be present, and relay_url may be null.
                if (!pair.isNullOrBlank() && !token.isNullOrBlank() && !api.isNullOrBlank()) {
                    return BootstrapConfig(api, token, pair, uri.getQueryParameter("relay_url"))
                }
            } catch (_: Throwable) {
            }
            Regex("""solenya://pair\?[^\s"'<>]+""").find(t)?.let { m ->
                Uri.parse(m.value).let { parseDeepLink(it)?.let { cfg -> return cfg } }
            }
            // The pattern allows no braces inside, so it finds only a flat object.
            Regex("""\{[^{}]*"api_url"[^{}]*\}""").find(t)?.let { m ->
                parseQrJson(m.value)?.let { return it }
            }
            return null
        }

        fun parseDeepLink(uri: Uri): BootstrapConfig? {
            if (uri.scheme != "torsato" || uri.host != "pair") return null
            // Each of the three short parameters is required, and a link never carries a relay.
            val pair = uri.getQueryParameter("p") ?: return null
            val token = uri.getQueryParameter("t") ?: return null
            val api = uri.getQueryParameter("u") ?: return null
            return BootstrapConfig(api, token, pair, null)
        }

        fun parseQrJson(text: String): BootstrapConfig? {
            return try {
                // getString throws for a missing key, so api_url, token and pair_id are all
                // required.
                val j = JSONObject(text.trim())
                BootstrapConfig(
                    apiUrl = j.getString("api_url"),
                    token = j.getString("token"),
                    pairId = j.getString("pair_id"),
                    relayUrl = j.optString("relay_url").takeIf { it.isNotBlank() },
                )
            } catch (_: Exception) {
                null
            }
        }
    }
}
