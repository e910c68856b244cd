/*
 * Pairs a reply text with an optional mode string, which is null when absent.
 */
package com.torsato.remote

data class SseChatOutcome(
    val text: String,
    val mode: String? = null,
)
