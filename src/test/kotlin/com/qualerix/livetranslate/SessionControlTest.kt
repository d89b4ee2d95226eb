/*
 * Drives SessionControl by hand: each event method returns the Effects the caller must perform.
 * Generations tie key fetches, connections and backoff timers to one attempt. connect walks the
 * happy path of fetch, key, connect and open, and returns that attempt's generation.
 */
package com.qualerix.livetranslate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionControlTest {
    /**
     * Starts in Translate mode with language ko.
     */
    private val c = SessionControl(Mode.Translate, "ko", "")

    /** Fetches a key and opens a connection; returns its generation. */
    private fun connect(): Int {
        assertTrue(c.canStartFetch())
        val gen = (c.startFetch().single() as Effect.FetchKey).gen
        assertEquals(listOf(Effect.Connect(gen, c.want())), c.keyOk(gen))
        c.open(gen)
        assertEquals(Conn.Live, c.conn)
        return gen
    }

    @Test
    fun dropBacksOffLongerEachTryAndIgnoresStaleEvents() {
        val first = connect()
        // Dropping a live connection closes the socket and schedules a backoff; no fetch may start
        // until that backoff expires.
        assertEquals(listOf(Effect.CloseSocket, Effect.ScheduleBackoff(first, 1000)), c.drop(first))
        assertFalse(c.canStartFetch())
        c.backoffExpire(first)
        val second = (c.startFetch().single() as Effect.FetchKey).gen
        // Each failure in a row doubles the wait: 1000 ms, then 2000 ms.
        assertEquals(listOf(Effect.ScheduleBackoff(second, 2000)), c.keyFail(second))
        // Events of the first connection change nothing any more.
        for (stale in listOf(c.open(first), c.drop(first), c.keyFatal(first), c.keyOk(first))) assertEquals(emptyList<Effect>(), stale)
        assertEquals(Conn.Backoff, c.conn)
        c.backoffExpire(second)
        val third = connect()
        // A connection that reached Live resets the wait to 1000 ms.
        assertEquals(Effect.ScheduleBackoff(third, 1000), c.drop(third).last())
    }

    @Test
    fun fatalStaysUntilTheModeChanges() {
        val gen = (c.startFetch().single() as Effect.FetchKey).gen
        c.keyFatal(gen)
        assertEquals(Conn.Fatal, c.conn)
        assertFalse(c.canStartFetch())
        // Fatal blocks fetches until userSet changes the mode, which closes the socket and allows
        // a fetch again.
        assertEquals(listOf(Effect.CloseSocket), c.userSet(Mode.Both, "ko", ""))
        assertTrue(c.canStartFetch())
    }

    @Test
    fun userSettingsCloseReconnectAndSync() {
        connect()
        // Translate to Both with the same language keeps the live connection; a change of language
        // closes it so the session reconnects with the new config.
        assertEquals(emptyList<Effect>(), c.userSet(Mode.Both, "ko", ""))
        assertEquals(Conn.Live, c.conn)
        assertEquals(listOf(Effect.CloseSocket), c.userSet(Mode.Both, "ja", ""))
        assertEquals(SessionConfig(true, "ja", ""), c.want())
        connect()
        // Off turns the mic off, closes the socket and keeps Both as the mode to return to;
        // Dictation then turns the mic back on, with translation off in the config.
        assertEquals(listOf(Effect.MicOff, Effect.CloseSocket), c.userSet(Mode.Off, "ja", ""))
        assertFalse(c.canStartFetch())
        assertEquals(Mode.Both, c.lastActiveMode)
        assertEquals(listOf(Effect.MicOn), c.userSet(Mode.Dictation, "ja", ""))
        assertEquals(SessionConfig(false, "ja", ""), c.want())
        // syncPhone sends only once a phone is connected.
        assertEquals(emptyList<Effect>(), c.syncPhone())
        c.phoneConnect()
        assertEquals(listOf(Effect.SendPhone), c.syncPhone())
    }
}
