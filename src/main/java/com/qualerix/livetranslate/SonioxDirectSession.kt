package com.qualerix.livetranslate

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt

/**
 * One Soniox real-time WebSocket session. Callbacks run on OkHttp's thread; after [abort],
 * and after the first fatal or drop, none fires.
 */
class SonioxDirectSession(
    private val http: OkHttpClient,
    private val cfg: SessionConfig,
    private val onTokens: (List<Token>) -> Unit,
    private val onConnected: () -> Unit,
    private val onFatal: (String) -> Unit,
    private val onDrop: (String) -> Unit,
) {
    /** Software gain applied to the PCM sent: at least 1, following the recent level. */
    @Volatile var gain = 1.0
        private set
    @Volatile var bytesSent = 0L
        private set
    @Volatile private var ws: WebSocket? = null
    @Volatile private var done = false
    private var level = 0.0

    fun connect(key: String, model: String) {
        val request = Request.Builder().url(url).header("Authorization", "Bearer $key").build()
        ws = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(config(model).toString())
                if (!done) onConnected()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (done) return
                val msg = JSONObject(text)
                if (msg.has("error_code")) {
                    val code = msg.optInt("error_code")
                    end(code == 401 || code == 403, "$code ${msg.optString("error_message")}")
                    return
                }
                val tokens = msg.optJSONArray("tokens") ?: JSONArray()
                onTokens(List(tokens.length()) {
                    val t = tokens.getJSONObject(it)
                    Token(t.optString("text"), t.optBoolean("is_final"), t.optString("translation_status") == "translation")
                })
                if (msg.optBoolean("finished")) end(false, "finished")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                end(false, "closed $code $reason")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                val code = response?.code ?: 0
                end(code == 401 || code == 403, if (code != 0) "HTTP $code" else t.toString())
            }
        })
    }

    private fun config(model: String): JSONObject {
        val situation = Situation.decode(cfg.ctx)
        return JSONObject()
            .put("model", model)
            .put("audio_format", "pcm_s16le")
            .put("sample_rate", 16000)
            .put("num_channels", 1)
            .put("enable_endpoint_detection", true)
            .apply {
                if (situation.text.isNotEmpty() || situation.terms.isNotEmpty()) {
                    put("context", JSONObject().put("text", situation.text).put("terms", JSONArray(situation.terms)))
                }
                if (cfg.tr) put("translation", JSONObject().put("type", "one_way").put("target_language", cfg.target))
            }
    }

    /** Sends one chunk as little-endian 16-bit PCM after the gain, clipped to 16 bits. */
    fun sendPcm(pcm: ShortArray) {
        val socket = ws ?: return
        if (done || pcm.isEmpty()) return
        var sum = 0.0
        for (s in pcm) sum += s.toDouble() * s
        // The level falls slowly and rises at once, so a loud word turns the gain down for a while.
        level = maxOf(sqrt(sum / pcm.size), level * 0.98)
        gain = (TARGET_LEVEL / maxOf(level, 1.0)).coerceIn(1.0, MAX_GAIN)
        val bytes = ByteArray(pcm.size * 2)
        for (i in pcm.indices) {
            val v = (pcm[i] * gain).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            bytes[2 * i] = v.toByte()
            bytes[2 * i + 1] = (v shr 8).toByte()
        }
        if (socket.send(bytes.toByteString())) bytesSent += bytes.size
    }

    /** Ends the session without any further callback. */
    fun abort() {
        done = true
        ws?.cancel()
    }

    private fun end(fatal: Boolean, reason: String) {
        if (done) return
        done = true
        ws?.cancel()
        if (fatal) onFatal(reason) else onDrop(reason)
    }

    companion object {
        /** The Soniox endpoint; runs and tests point it at the stand-in on this machine. */
        @Volatile var url = "wss://stt-rt.soniox.com/transcribe-websocket"
        private const val TARGET_LEVEL = 3000.0
        private const val MAX_GAIN = 8.0

        /** The one OkHttp client that the app shares. */
        fun newHttp(): OkHttpClient = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
    }
}
