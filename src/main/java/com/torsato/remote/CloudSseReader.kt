/*
 * Reads a streamed chat reply from a server-sent-events response and rebuilds the text from JSON
 * "data:" lines. Each partial total goes to the caller on the main thread. The final text and
 * optional mode come back as an SseChatOutcome.
 */
package com.torsato.remote

import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response
import org.json.JSONObject

object CloudSseReader {

  suspend fun readChatStream(
    resp: Response,
    onPartial: suspend (String) -> Unit,
  ): SseChatOutcome {
    // A missing body or a non-success status throws IllegalStateException; for an error status,
    // the message comes from parseErr applied to the whole body.
    val body = resp.body ?: error("Пустой ответ сервера")
    if (!resp.isSuccessful) error(parseErr(body.string()))

    val reader = BufferedReader(InputStreamReader(body.byteStream(), Charsets.UTF_8), 8192)
    var acc = ""
    var resultMode: String? = null

    reader.use { r ->
      var line: String?
      while (r.readLine().also { line = it } != null) {
        // Each event is a "data:" line carrying a JSON chunk.
        val current = line!!
        // Lines without the "data:" prefix, such as blank event separators, are skipped, as are
        // empty payloads after trimming.
        if (!current.startsWith("data:")) continue

        val payload = current.removePrefix("data:").trim()
        if (payload.isEmpty()) continue

        val json = JSONObject(payload)
        if (json.has("error")) {
          error(json.optString("error", "stream error"))
        }
        // Each delta is appended to acc, and the caller gets the whole text so far, not just the
        // new piece: deltas "Hel" then "lo" report "Hel" then "Hello".
        val delta = json.optString("delta", "")
        if (delta.isNotEmpty()) {
          acc += delta
          withContext(Dispatchers.Main) { onPartial(acc) }
        }
        // A non-blank "text" replaces acc outright without a callback, so any later deltas append
        // to it.
        val full = json.optString("text", "")
        if (full.isNotBlank()) {
          acc = full
        }
        // A done event sets the mode, or null when it is blank, but reading continues until the
        // stream ends.
        if (json.optBoolean("done", false)) {
          resultMode = json.optString("mode").takeIf { it.isNotBlank() }
          if (full.isNotBlank()) acc = full
        }
      }
    }

    // A blank result becomes an ellipsis, so the outcome never carries empty text.
    return SseChatOutcome(text = acc.ifBlank { "…" }, mode = resultMode)
  }

  /**
   * A non-JSON body, or one with a blank detail, yields its raw text, or a default message when
   * blank.
   */
  private fun parseErr(body: String): String =
    runCatching { JSONObject(body).optString("detail") }.getOrNull()?.takeIf { it.isNotBlank() }
      ?: body.ifBlank { "Ошибка сети" }
}
