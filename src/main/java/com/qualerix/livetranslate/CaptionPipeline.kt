package com.qualerix.livetranslate

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** What the layout needs of the pipeline at one moment. openId tells one open segment from the next. */
data class CaptionInput(val closed: List<Row>, val openSrc: String, val openTgt: String, val openId: Int)

/**
 * Tokens in, caption state out. onTokens runs on OkHttp's thread; onChange is called after every
 * change, from that thread or the refiner's worker.
 */
class CaptionPipeline(val translating: Boolean, val target: String, private val onChange: () -> Unit) {
    @Volatile var situation = ""
    @Volatile var refiner: Refiner? = null
    val segmenter = Segmenter()
    @Volatile var lastTokenAt = 0L
        private set
    @Volatile var lastClosedAt = 0L
        private set
    private val pending = AtomicInteger()
    private val worker = Executors.newSingleThreadExecutor()

    /** Refinements handed to the refiner and not yet answered. */
    val refining get() = pending.get()

    fun onTokens(tokens: List<Token>) {
        val row = synchronized(this) { segmenter.add(tokens) }
        val now = System.currentTimeMillis()
        lastTokenAt = now
        if (row != null) {
            lastClosedAt = now
            refine(row)
        }
        onChange()
    }

    /** The refiner polishes the row's shown text; a failure keeps the text as it was. */
    private fun refine(row: Row) {
        val r = refiner ?: return
        val text = if (translating) row.tgt else row.src
        if (text.isEmpty()) return
        pending.incrementAndGet()
        worker.execute {
            val better = try {
                r.refine(text, row.src, if (translating) target else "", situation)
            } finally {
                pending.decrementAndGet()
            }
            if (better.isNullOrEmpty()) return@execute
            synchronized(this) {
                val now = segmenter.closed.find { it.id == row.id } ?: return@execute
                segmenter.replace(if (translating) now.copy(tgt = better) else now.copy(src = better))
            }
            onChange()
        }
    }

    fun snapshot(): CaptionInput =
        synchronized(this) {
            val o = segmenter.open
            CaptionInput(segmenter.closed.toList(), o.src + o.srcTentative, o.tgt + o.tgtTentative, o.id)
        }

    fun resetOpen() = synchronized(this) { segmenter.resetOpen() }

    fun close() {
        worker.shutdownNow()
    }
}
