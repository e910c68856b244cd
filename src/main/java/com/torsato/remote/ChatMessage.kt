package com.torsato.remote

/**
 * Text carries the sender prefix, e.g. "Torsato: hi"; isUser picks the bubble side and the API
 * role.
 */
data class ChatMessage(val text: String, val isUser: Boolean)
