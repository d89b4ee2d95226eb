package com.qualerix.livetranslate

/** What a session asks of Soniox: translating or not, the target and the encoded situation. */
data class SessionConfig(val tr: Boolean, val target: String, val ctx: String)

/** Work that MainActivity carries out for [SessionControl]. */
sealed class Effect {
    object MicOn : Effect()
    object MicOff : Effect()
    data class FetchKey(val gen: Int) : Effect()
    data class Connect(val gen: Int, val cfg: SessionConfig) : Effect()
    object CloseSocket : Effect()
    data class ScheduleBackoff(val gen: Int, val delayMs: Long) : Effect()
    object SendPhone : Effect()
}

sealed class KeyResult {
    data class Ok(val key: String, val model: String) : KeyResult()
    /** The key can't work; no retry until the user changes the mode. */
    data class Fatal(val reason: String) : KeyResult()
    /** A passing failure; retried after a backoff. */
    data class Fail(val reason: String) : KeyResult()
}

/**
 * The connection state machine, free of Android and threads. Every event returns the effects
 * to run. Each fetch opens a new generation, and events stamped with an older one are ignored.
 */
class SessionControl(mode: Mode, target: String, ctx: String) {
    var mode = mode
        private set
    var target = target
        private set
    var ctx = ctx
        private set
    var lastActiveMode = if (mode == Mode.Off) Mode.Translate else mode
        private set
    var conn = Conn.Idle
        private set
    private var gen = 0
    private var failures = 0
    private var phone = false

    fun want() = SessionConfig(mode == Mode.Translate || mode == Mode.Both, target, ctx)

    fun canStartFetch() = mode != Mode.Off && conn == Conn.Idle

    fun startFetch(): List<Effect> {
        gen++
        conn = Conn.Connecting
        return listOf(Effect.FetchKey(gen))
    }

    fun keyOk(g: Int): List<Effect> = if (g != gen || conn != Conn.Connecting) emptyList() else listOf(Effect.Connect(gen, want()))

    fun keyFail(g: Int): List<Effect> = if (g != gen) emptyList() else backoff()

    fun keyFatal(g: Int): List<Effect> {
        if (g != gen) return emptyList()
        conn = Conn.Fatal
        return listOf(Effect.CloseSocket)
    }

    fun open(g: Int): List<Effect> {
        if (g != gen) return emptyList()
        conn = Conn.Live
        failures = 0
        return emptyList()
    }

    fun drop(g: Int): List<Effect> = if (g != gen) emptyList() else listOf(Effect.CloseSocket) + backoff()

    fun backoffExpire(g: Int): List<Effect> {
        if (g == gen && conn == Conn.Backoff) conn = Conn.Idle
        return emptyList()
    }

    /** The delay doubles per failed try: 1 s, 2 s, 4 s … up to 30 s. */
    private fun backoff(): List<Effect> {
        conn = Conn.Backoff
        val delay = minOf(BACKOFF_MS shl minOf(failures, 5), MAX_BACKOFF_MS)
        failures++
        return listOf(Effect.ScheduleBackoff(gen, delay))
    }

    fun userSet(m: Mode, t: String, ctx: String): List<Effect> {
        val before = want()
        val wasOff = mode == Mode.Off
        mode = m
        target = t
        this.ctx = ctx
        if (m != Mode.Off) lastActiveMode = m
        val effects =
            when {
                m == Mode.Off -> if (wasOff) return emptyList() else listOf(Effect.MicOff, Effect.CloseSocket)
                wasOff -> listOf(Effect.MicOn)
                want() != before || conn == Conn.Fatal -> listOf(Effect.CloseSocket)
                else -> return emptyList()
            }
        // A new generation, so events of the old connection are ignored; MainActivity then
        // starts the next fetch.
        gen++
        conn = Conn.Idle
        failures = 0
        return effects
    }

    fun phoneConnect(): List<Effect> {
        phone = true
        return emptyList()
    }

    fun phoneDrop(): List<Effect> {
        phone = false
        return emptyList()
    }

    fun syncPhone(): List<Effect> = if (phone) listOf(Effect.SendPhone) else emptyList()

    companion object {
        private const val BACKOFF_MS = 1000L
        private const val MAX_BACKOFF_MS = 30000L
    }
}
