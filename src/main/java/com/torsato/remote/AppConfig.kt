package com.torsato.remote

/** Cloud API endpoint. */
object AppConfig {
    /**
     * Callers strip any trailing slash before appending API paths. Runs and tests on this machine
     * point it at the stub cloud server with -Dtorsato.cloud.url.
     */
    fun cloudBaseUrl(): String {
        return System.getProperty("torsato.cloud.url") ?: "https://api.app.example"
    }
}
