/*
 * Bundles a reply's text with nullable remainingMonth and planId values.
 */
package com.torsato.remote

data class ChatApiResult(
    val text: String,
    val remainingMonth: Int?,
    val planId: String?,
)
