package com.torsato.remote

import kotlinx.coroutines.CoroutineScope
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private class CloudApiClientGenerateImageLambda(
    private val prompt: String,
    private val style: String,
    private val client: CloudApiClient,
) : suspend (CoroutineScope) -> Result<JSONObject> {
    /**
     * runCatching turns network failures, non-2xx replies and malformed JSON into a failed Result
     * instead of throwing.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<JSONObject> = runCatching {
        val body = JSONObject()
            .put("prompt", prompt)
            .put("style", style)
        val req = client.auth()
            .url("${client.root}/api/image/generate")
            .post(body.toString().toRequestBody(client.json))
            .build()
        // execute() blocks the caller; use closes the response even when error throws.
        client.client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error(client.parseError(text))
            JSONObject(text)
        }
    }
}
