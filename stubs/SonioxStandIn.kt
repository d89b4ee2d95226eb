// A stand-in for Soniox's real-time speech WebSocket, used by the tests and the start.
// Not the real service: no speech engine, it only hears loudness.
package com.qualerix.livetranslate.stubs

import okhttp3.*
import okhttp3.mockwebserver.*
import okhttp3.mockwebserver.Dispatcher
import okio.ByteString
import org.json.*
import java.net.InetAddress
import java.net.Socket
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger

/** Hears each voiced stretch as the next of [utterances] (source, translation); accepts only [key]. */
class SonioxStandIn(private val key: String?, private val utterances: List<Pair<String, String>>) {
    private val heard = AtomicInteger()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(Session())
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    val url = "ws://127.0.0.1:${server.port}/transcribe-websocket"

    /** Cuts the connection abruptly by closing its socket, so the client sees a failure. */
    fun drop() {
        val sockets = MockWebServer::class.java.getDeclaredField("openClientSockets").apply { isAccessible = true }
        (sockets.get(server) as Set<*>).forEach { (it as Socket).close() }
    }

    fun shutdown() = server.shutdown()

    /** Follows one connection, counting time in 16 kHz samples. */
    private inner class Session : WebSocketListener() {
        private var config: JSONObject? = null
        private var said: Pair<String, String>? = null
        private var voiced = 0
        private var silent = 0
        private var shown = 0

        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (key != null && response.request.header("Authorization") == "Bearer $key") return
            webSocket.send("""{"error_code":401,"error_message":"Invalid API key."}""")
            webSocket.close(1000, null)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (config == null) config = JSONObject(text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (bytes.size == 0) {
                webSocket.send("""{"finished":true}""")
                webSocket.close(1000, null)
                return
            }
            val pcm = bytes.asByteBuffer().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            val n = pcm.remaining()
            val loud = (0 until n).sumOf { pcm[it].toDouble() * pcm[it] } / n > 500.0 * 500 // RMS above 500
            if (loud && said == null && utterances.isNotEmpty()) {
                said = utterances[heard.getAndIncrement() % utterances.size]
            }
            val (source, translated) = said ?: return
            val target = config?.optJSONObject("translation")?.optString("target_language", null)
            val status = if (target != null) "original" else "none"
            val words = source.words()
            if (loud) {
                voiced += n
                silent = 0
                val now = minOf(words.size, 1 + voiced / 4000) // a word per 250 ms
                if (now > shown) webSocket.sendTokens(words.take(now).map { token(it, false, status) })
                shown = now
                return
            }
            silent += n
            if (silent < 6400) return // 400 ms
            val tokens = words.map { token(it, true, status) }.toMutableList()
            if (target != null) translated.words().mapTo(tokens) { token(it, true, "translation", target) }
            webSocket.sendTokens(tokens + token("<end>", true, "none"))
            said = null
            voiced = 0
            shown = 0
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }
}

/** Splits text into words, each after the first with a leading space as in Soniox tokens. */
private fun String.words() = split(' ').filter { it.isNotEmpty() }.mapIndexed { i, w -> if (i == 0) w else " $w" }

private fun token(text: String, final: Boolean, status: String, language: String = "en") = JSONObject()
    .put("text", text).put("is_final", final).put("translation_status", status).put("language", language)

private fun WebSocket.sendTokens(tokens: List<JSONObject>) =
    send(JSONObject().put("tokens", JSONArray(tokens)).toString())
