/*
 * Persists chat history per key as a JSON array string in private SharedPreferences, keeping at
 * most the newest 80 messages. append and replaceLast each load, modify and save the whole list.
 * exportApiHistory turns messages into API turns.
 */
package com.torsato.remote

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object ChatHistoryStore {
    private const val PREFS = "torsato_chat_history"
    private const val MAX = 80

    fun load(ctx: Context, key: String = "main"): List<ChatMessage> {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(key, "[]") ?: "[]"
        // Any malformed JSON yields an empty list; missing fields become empty text and a bot
        // message.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                ChatMessage(o.optString("text"), o.optBoolean("user"))
            }
        }.getOrElse { emptyList() }
    }

    fun save(ctx: Context, messages: List<ChatMessage>, key: String = "main") {
        val arr = JSONArray()
        // Trims older messages, so appending to a full list of 80 drops the oldest one.
        messages.takeLast(MAX).forEach { m ->
            arr.put(JSONObject().apply {
                put("text", m.text)
                put("user", m.isUser)
            })
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, arr.toString()).apply()
    }

    fun append(ctx: Context, msg: ChatMessage, key: String = "main") {
        val list = load(ctx, key).toMutableList()
        list.add(msg)
        save(ctx, list, key)
    }

    fun replaceLast(ctx: Context, text: String, key: String = "main") {
        val list = load(ctx, key).toMutableList()
        if (list.isEmpty()) return
        list[list.size - 1] = list.last().copy(text = text)
        save(ctx, list, key)
    }

    fun clear(ctx: Context, key: String = "main") = save(ctx, emptyList(), key)

    fun exportApiHistory(messages: List<ChatMessage>): List<ApiTurn> =
        messages.mapNotNull { m ->
            if (!m.isUser && (m.text.contains("думает", ignoreCase = true) || m.text.contains("thinking", ignoreCase = true))) return@mapNotNull null
            val content = if (m.isUser) m.text.removePrefix("Вы: ").trim() else m.text.substringAfter(": ", m.text).trim()
            if (content.isBlank()) return@mapNotNull null
            // Example: bot "Torsato: hi" becomes assistant "hi"; content longer than 4000
            // characters is cut.
            ApiTurn(if (m.isUser) "user" else "assistant", content.take(4000))
        }
}
