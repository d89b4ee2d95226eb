/*
 * Builds a system prompt that either corrects a transcript or improves a translation, depending on
 * whether target is empty, and adds the situation when there is one. It posts a JSON chat request
 * with the key as a bearer token and returns the first choice's trimmed content. A non-success
 * status and any exception both give null, which the pipeline treats as keeping the old text. The
 * call blocks its thread.
 */
package com.qualerix.livetranslate

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Polishes caption text with OpenAI's chat completions, one blocking call per row. */
class OpenAiRefiner(private val http: OkHttpClient, private val key: String) : Refiner {
    override fun refine(text: String, source: String, target: String, situation: String): String? {
        val task =
            if (target.isEmpty()) {
                "Fix the recognition errors and punctuation of this live speech transcript. Answer with the corrected text only."
            } else {
                "Improve this live translation into '$target' of the source below. Answer with the improved translation only.\nSource: $source"
            }
        // The situation goes on its own line only when it is non-empty.
        val system = if (situation.isEmpty()) task else "$task\nSituation: $situation"
        val body =
            JSONObject()
                .put("model", MODEL)
                .put("messages", JSONArray()
                    .put(JSONObject().put("role", "system").put("content", system))
                    .put(JSONObject().put("role", "user").put("content", text)))
        val request =
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $key")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
        return try {
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                JSONObject(response.body!!.string()).getJSONArray("choices").getJSONObject(0)
                    .getJSONObject("message").getString("content").trim()
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * url is read on every call, so a change applies to the next request, and being volatile it is
     * seen across threads.
     */
    companion object {
        /** The chat-completions endpoint; runs and tests point it at the stand-in on this machine. */
        @Volatile var url = "https://api.openai.com/v1/chat/completions"
        private const val MODEL = "gpt-4o-mini"
    }
}
