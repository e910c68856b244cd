package com.torsato.remote

/** Cloud API endpoint. */
object AppConfig {
    /**
     * Callers strip any trailing slash before appending API paths.
     */
    fun cloudBaseUrl(): String {
        return "https://api.app.example"
    }
}
