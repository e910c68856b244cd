/*
 * Posts email-and-password sign-in, registration or Google sign-in data as JSON to a server and
 * returns the session token paired with the user object it sends back. Each public function builds
 * its own body and passes it to postAuth. postAuth runs the blocking OkHttp call on the IO
 * dispatcher and wraps the outcome in a Result, so callers check for failure instead of catching
 * exceptions.
 */
package com.torsato.remote

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object AuthRepository {
    /**
     * One client is shared by all three endpoints, with 15 seconds to connect and 30 seconds to
     * read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val json = "application/json; charset=utf-8".toMediaType()

    suspend fun register(baseUrl: String, email: String, password: String, displayName: String): Result<Pair<String, JSONObject>> {
        val body = JSONObject().put("email", email).put("password", password).put("display_name", displayName)
        return postAuth(baseUrl, "/api/auth/register", body)
    }

    suspend fun login(baseUrl: String, email: String, password: String): Result<Pair<String, JSONObject>> {
        val body = JSONObject().put("email", email).put("password", password)
        return postAuth(baseUrl, "/api/auth/login", body)
    }

    suspend fun loginGoogle(baseUrl: String, email: String, googleId: String, displayName: String): Result<Pair<String, JSONObject>> {
        val body = JSONObject().put("email", email).put("google_id", googleId).put("display_name", displayName)
        return postAuth(baseUrl, "/api/auth/google", body)
    }

    private suspend fun postAuth(baseUrl: String, path: String, body: JSONObject): Result<Pair<String, JSONObject>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val root = baseUrl.removeSuffix("/")
                val req = Request.Builder()
                    .url("$root$path")
                    .post(body.toString().toRequestBody(json))
                    .build()
                client.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // Non-2xx responses fail with the server's "detail" field; "HTTP <code>" is
                    // used when the body is not a JSON object or its detail is blank.
                    if (!resp.isSuccessful) error(runCatching { JSONObject(text).optString("detail") }.getOrNull()?.takeIf { it.isNotBlank() } ?: "HTTP ${resp.code}")
                    // If a 2xx body lacks a string session_token or a user object, the lookup
                    // throws inside runCatching and the call returns a failed Result.
                    val j = JSONObject(text)
                    j.getString("session_token") to j.getJSONObject("user")
                }
            }
        }
}
