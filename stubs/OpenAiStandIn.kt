// A stand-in for OpenAI's chat completions, used by the tests and the start.
// Not the real service: no language model, only a fixed rule.
package com.qualerix.livetranslate.stubs

import okhttp3.mockwebserver.*
import org.json.JSONObject
import java.net.InetAddress

/** Answers the last user message tidied, after [delayMs]; accepts only [key]. */
class OpenAiStandIn(private val key: String?, private val delayMs: Long = 4000) {
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = answer(request) }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    val url = "http://127.0.0.1:${server.port}/v1/chat/completions"

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.requestLine != "POST /v1/chat/completions HTTP/1.1") return MockResponse().setResponseCode(404)
        if (key == null || request.getHeader("Authorization") != "Bearer $key") {
            return MockResponse().setResponseCode(401).setBody("""{"error":{"message":"Incorrect API key"}}""")
        }
        val messages = JSONObject(request.body.readUtf8()).getJSONArray("messages")
        val draft = (0 until messages.length()).map(messages::getJSONObject).last { it["role"] == "user" }
        Thread.sleep(delayMs)
        val text = JSONObject.quote(polish(draft.getString("content")))
        return MockResponse().setBody("""{"choices":[{"index":0,"message":{"role":"assistant","content":$text}}]}""")
    }
}

/** Collapses spaces, capitalizes, ends the sentence. */
private fun polish(draft: String) = draft.trim().replace(Regex("\\s+"), " ").replaceFirstChar { it.uppercase() }
    .let { if (it.isEmpty() || it.last() in ".!?。") it else "$it." }
