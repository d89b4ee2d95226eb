package com.qualerix.livetranslate

import java.util.concurrent.CopyOnWriteArrayList

/** One Soniox token: final or not, a translation or source text. */
data class Token(val text: String, val final: Boolean, val translation: Boolean)

/** A closed caption row; ids count up from 1. */
data class Row(val id: Int, val src: String, val tgt: String)

/**
 * The segment still being spoken: final text plus the tentative tail of the last response. Its id
 * tells one open segment from the next.
 */
class OpenSegment(val id: Int) {
    var src = ""
    var srcTentative = ""
    var tgt = ""
    var tgtTentative = ""
}

/**
 * Turns the token stream into closed rows and one open segment. One thread writes; closed is
 * safe to read from another.
 */
class Segmenter {
    var open = OpenSegment(1)
        private set
    val closed: MutableList<Row> = CopyOnWriteArrayList()
    /** Tokens that are never shown: "<end>" and empty ones. */
    var hiddenTokens = 0
        private set
    private var rows = 0
    /** The row just closed; translation tokens join it until the next source token. */
    private var late: Row? = null

    /** Adds one response's tokens and returns the row it closed, if any. */
    fun add(tokens: List<Token>): Row? {
        var closedRow: Row? = null
        open.srcTentative = ""
        open.tgtTentative = ""
        for (t in tokens) {
            when {
                t.text.isEmpty() -> hiddenTokens++
                t.text == END -> {
                    hiddenTokens++
                    if (t.final) closeOpen()?.let { closedRow = it }
                }
                !t.final -> if (t.translation) open.tgtTentative += t.text else open.srcTentative += t.text
                t.translation -> {
                    val row = late
                    if (row != null) replace(row.copy(tgt = (row.tgt + t.text).trimStart())) else open.tgt += t.text
                }
                else -> {
                    late = null
                    open.src += t.text
                }
            }
        }
        return closedRow
    }

    private fun closeOpen(): Row? {
        val o = open
        if (o.src.isEmpty() && o.tgt.isEmpty()) return null
        val row = Row(++rows, o.src.trim(), o.tgt.trim())
        closed.add(row)
        if (closed.size > MAX_ROWS) closed.removeAt(0)
        open = OpenSegment(o.id + 1)
        late = row
        return row
    }

    /** Swaps a closed row for a new version of it; a row already dropped stays dropped. */
    fun replace(row: Row) {
        val i = closed.indexOfFirst { it.id == row.id }
        if (i >= 0) closed[i] = row
        if (late?.id == row.id) late = row
    }

    /** Drops the open segment, as when a new connection starts. */
    fun resetOpen() {
        open = OpenSegment(open.id + 1)
        late = null
    }

    companion object {
        const val END = "<end>"
        private const val MAX_ROWS = 50
    }
}
