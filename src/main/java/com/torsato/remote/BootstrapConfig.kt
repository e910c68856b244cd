/*
 * Holds the API URL, token, pair ID and an optional relay URL as one value.
 */
package com.torsato.remote

data class BootstrapConfig(
    val apiUrl: String,
    val token: String,
    val pairId: String,
    val relayUrl: String?,
)
