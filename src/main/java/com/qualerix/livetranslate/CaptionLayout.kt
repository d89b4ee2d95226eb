package com.qualerix.livetranslate

data class CaptionLine(val text: String, val tone: Tone)

enum class Tone { Recent, Open, Old, Source, Blank }

/**
 * Lays the pipeline's text out as band lines, newest at the bottom.
 *
 * wrap: a text longer than the budget breaks into lines of at most budget half-glyph columns,
 * at a space where there is one; off, each text takes one line.
 * preview: in Translate mode the open source shows, as Source, until its translation starts.
 * hold: while one open segment lasts, the lines it takes never shrink, so the lines above it
 * don't jump when a tentative tail gets shorter.
 */
class CaptionLayout(private val wrap: Boolean, private val preview: Boolean, private val hold: Boolean) {
    private var heldId = -1
    private var heldLines = 0

    fun build(input: CaptionInput, mode: Mode, budget: Int, maxLines: Int): List<CaptionLine> {
        val out = ArrayList<CaptionLine>()
        input.closed.forEachIndexed { i, row ->
            val tone = if (i == input.closed.lastIndex) Tone.Recent else Tone.Old
            when (mode) {
                Mode.Translate -> out += lines(row.tgt, tone, budget)
                Mode.Both -> out += lines(row.src, Tone.Source, budget) + lines(row.tgt, tone, budget)
                else -> out += lines(row.src, tone, budget)
            }
        }
        val open =
            when (mode) {
                Mode.Translate ->
                    if (preview && input.openTgt.isBlank()) lines(input.openSrc, Tone.Source, budget) else lines(input.openTgt, Tone.Open, budget)
                Mode.Both -> lines(input.openSrc, Tone.Source, budget) + lines(input.openTgt, Tone.Open, budget)
                else -> lines(input.openSrc, Tone.Open, budget)
            }
        out += open
        if (hold) {
            if (input.openId != heldId) {
                heldId = input.openId
                heldLines = 0
            }
            repeat(heldLines - open.size) { out += BLANK }
            heldLines = maxOf(heldLines, open.size)
        }
        return out.takeLast(maxLines)
    }

    /** Forgets the held line count, as for a new pipeline. */
    fun reset() {
        heldId = -1
        heldLines = 0
    }

    private fun lines(text: String, tone: Tone, budget: Int): List<CaptionLine> {
        val t = text.trim()
        if (t.isEmpty()) return emptyList()
        if (!wrap) return listOf(CaptionLine(t, tone))
        val out = ArrayList<CaptionLine>()
        var rest = t
        while (rest.isNotEmpty()) {
            // The longest head that fits, cut at its last space when it has one.
            var cols = 0
            var end = 0
            while (end < rest.length && cols + width(rest[end]) <= budget) cols += width(rest[end++])
            if (end < rest.length) {
                val space = rest.lastIndexOf(' ', end)
                if (space > 0) end = space
            }
            end = maxOf(end, 1)
            out += CaptionLine(rest.substring(0, end).trim(), tone)
            rest = rest.substring(end).trim()
        }
        return out
    }

    companion object {
        private val BLANK = CaptionLine("", Tone.Blank)

        /** A CJK or full-width glyph takes two columns, others one. */
        private fun width(c: Char) =
            if (c in '\u1100'..'\u115F' || c in '\u2E80'..'\uA4CF' || c in '\uAC00'..'\uD7A3' ||
                c in '\uF900'..'\uFAFF' || c in '\uFF00'..'\uFF60') {
                2
            } else {
                1
            }

        /** Exactly rows lines: the last ones, newest at the bottom, blanks on top. */
        fun stabilize(lines: List<CaptionLine>, rows: Int): List<CaptionLine> {
            val last = lines.takeLast(rows)
            return List(rows - last.size) { BLANK } + last
        }
    }
}
