/*
 * Picks one of two loops in start() and runs it on a single "audio" thread: a replay loop that
 * decodes the whole file into a short array and paces chunks with sleeps, or a loop that reads
 * from an AudioRecord. The volatile running flag is shared with that thread, and stop() clears it,
 * interrupts the thread and waits before releasing the recorder. A start() that returns false
 * leaves no thread behind.
 */
package com.qualerix.livetranslate

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 16 kHz mono 16-bit audio in ~100 ms chunks, handed to onPcm on its own thread. A replay file
 * that exists (raw s16le at the same rate) is played in real time instead of the mic, from the
 * start again at its end.
 */
class AudioCapture(private val replay: File?, private val onPcm: (ShortArray) -> Unit) {
    @Volatile private var running = false
    private var thread: Thread? = null
    private var recorder: AudioRecord? = null

    fun start(): Boolean {
        // A second start() while a thread exists reports success and opens nothing new, because
        // only stop() clears thread.
        if (thread != null) return true
        val loop: () -> Unit
        if (replay != null && replay.exists()) {
            val samples = ByteBuffer.wrap(replay.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            val pcm = ShortArray(samples.remaining()).also { samples.get(it) }
            // A file with fewer than two bytes gives no samples, and returning here keeps the loop
            // from taking a modulo by zero.
            if (pcm.isEmpty()) return false
            loop = {
                var at = 0
                while (running) {
                    // Chunks never span the wrap: a 2500-sample file gives 1600, then 900, and at
                    // becomes 2500 % 2500 = 0.
                    val n = minOf(CHUNK, pcm.size - at)
                    onPcm(pcm.copyOfRange(at, at + n))
                    at = (at + n) % pcm.size
                    // 1600 samples sleep 100 ms, while 900 sleep 56 ms after integer division.
                    Thread.sleep(n * 1000L / RATE)
                }
            }
        } else {
            // A negative error from getMinBufferSize loses to CHUNK * 4 = 6400 bytes, which is 200
            // ms.
            val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val rec =
                try {
                    AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, maxOf(min, CHUNK * 4))
                } catch (e: RuntimeException) {
                    return false
                }
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                rec.release()
                return false
            }
            try {
                rec.startRecording()
            } catch (e: IllegalStateException) {
                rec.release()
                return false
            }
            // Only the mic path sets recorder, so stop() releases nothing for a replay.
            recorder = rec
            loop = {
                val buf = ShortArray(CHUNK)
                while (running) {
                    val n = rec.read(buf, 0, buf.size)
                    // buf is reused, so the handler gets its own copy; a zero or error read sleeps
                    // 10 ms instead of spinning.
                    if (n > 0) onPcm(buf.copyOf(n)) else Thread.sleep(10)
                }
            }
        }
        running = true
        // stop() interrupts a sleep, which ends the loop.
        thread = Thread({ try { loop() } catch (e: InterruptedException) {} }, "audio").apply { start() }
        return true
    }

    fun stop() {
        running = false
        thread?.interrupt()
        // Waits at most a second for the loop before the recorder is stopped and released.
        thread?.join(1000)
        thread = null
        recorder?.run {
            stop()
            release()
        }
        recorder = null
    }

    companion object {
        private const val RATE = 16000
        /**
         * 1600 samples, which is 100 ms at 16000 Hz.
         */
        private const val CHUNK = RATE / 10
    }
}
