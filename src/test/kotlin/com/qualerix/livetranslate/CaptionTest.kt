/*
 * Unit checks for the caption pipeline. Segmenter turns batches of tokens into an open segment and
 * closed Rows. CaptionLayout turns a CaptionInput into toned lines for a given mode, width in
 * columns and line count. The hold test runs several build calls on one layout, so each
 * expectation depends on the builds before it.
 */
package com.qualerix.livetranslate

import org.junit.Assert.assertEquals
import org.junit.Test

class CaptionTest {
    /**
     * The third Token argument separates source from translation; final defaults to true.
     */
    private fun src(text: String, final: Boolean = true) = Token(text, final, false)
    private fun tgt(text: String, final: Boolean = true) = Token(text, final, true)

    @Test
    fun segmenterAppendsFinalsReplacesTentativesAndClosesOnEnd() {
        val s = Segmenter()
        s.add(listOf(src("Good"), src(" mor", false), tgt("좋은", false)))
        // Tentatives are replaced per batch: the new tentative " morning" replaces " mor", and the
        // tentative translation vanishes because this batch had none.
        s.add(listOf(src(" morning", false)))
        assertEquals("Good" to " morning", s.open.src to s.open.srcTentative)
        assertEquals("", s.open.tgtTentative)
        // An <end> token closes the open segment and returns it as a Row with trimmed text, after
        // the finals of the same batch are added.
        assertEquals(Row(1, "Good morning", "좋은"), s.add(listOf(src(" morning"), tgt("좋은"), src(""), Token("<end>", true, false))))
        // A late translation joins the closed row until the next source token.
        s.add(listOf(tgt(" 아침")))
        s.add(listOf(src("Bye"), tgt(" 안녕")))
        assertEquals(listOf(Row(1, "Good morning", "좋은 아침")), s.closed)
        assertEquals("Bye" to " 안녕", s.open.src to s.open.tgt)
        val end = Token("<end>", true, false)
        assertEquals(Row(2, "Bye", "안녕"), s.add(listOf(end)))
        // An <end> with nothing open returns null.
        assertEquals(null, s.add(listOf(end)))
        // Four of the tokens fed carry no caption text: the empty source token and the three <end>
        // tokens.
        assertEquals(4, s.hiddenTokens)
    }

    private fun lines(out: List<CaptionLine>) = out.map { it.tone to it.text }

    @Test
    fun layoutShowsEachModeWithTonesWrapsAndCuts() {
        val input = CaptionInput(listOf(Row(1, "old one", "옛"), Row(2, "new one", "새")), "open", "열린", 3)
        val layout = CaptionLayout(true, false, true)
        // Translate shows only the translations: older closed rows are Old, the last closed row is
        // Recent, and the open one is Open.
        assertEquals(listOf(Tone.Old to "옛", Tone.Recent to "새", Tone.Open to "열린"), lines(layout.build(input, Mode.Translate, 30, 4)))
        assertEquals(listOf(Tone.Old to "old one", Tone.Recent to "new one", Tone.Open to "open"), lines(layout.build(input, Mode.Dictation, 30, 4)))
        // In Both, closed rows show only their translation. Cut to three lines, the oldest line
        // goes, leaving the last row, the open source in the Source tone, and the open
        // translation.
        assertEquals(listOf(Tone.Recent to "새", Tone.Source to "open", Tone.Open to "열린"), lines(layout.build(input, Mode.Both, 30, 3)))
        // A CJK glyph takes two columns; breaks fall at spaces where there are some.
        val long = CaptionInput(listOf(Row(1, "one two three four", "가나다라마바사")), "", "", 2)
        // At width 9, "one two" fills 7 columns; adding " three" would make 13 and "three four"
        // would make 10, so the text takes three lines.
        assertEquals(listOf("one two", "three", "four"), layout.build(long, Mode.Dictation, 9, 4).map { it.text })
        // Each Hangul glyph counts as two columns: four make 8 and a fifth would make 10, so the
        // break falls after four.
        assertEquals(listOf("가나다라", "마바사"), layout.build(long, Mode.Translate, 9, 4).map { it.text })
        // With all three flags false, the row is neither wrapped nor broken.
        assertEquals(listOf("one two three four"), CaptionLayout(false, false, false).build(long, Mode.Dictation, 9, 4).map { it.text })
        // Preview shows the open source until its translation starts.
        val untranslated = CaptionInput(emptyList(), "hello", "", 5)
        assertEquals(emptyList<Pair<Tone, String>>(), lines(layout.build(untranslated, Mode.Translate, 30, 4)))
        // The middle flag turns on this preview of the open source.
        assertEquals(listOf(Tone.Source to "hello"), lines(CaptionLayout(true, true, true).build(untranslated, Mode.Translate, 30, 4)))
    }

    @Test
    fun holdKeepsTheOpenSegmentsLinesUntilTheNextSegmentOrReset() {
        val layout = CaptionLayout(true, false, true)
        // This build wraps "one two three" into two lines at width 9 for segment 7.
        layout.build(CaptionInput(emptyList(), "one two three", "", 7), Mode.Dictation, 9, 4)
        // The same segment 7 with shorter text keeps its two-line height by padding with a Blank
        // line.
        assertEquals(listOf(Tone.Open to "one", Tone.Blank to ""), lines(layout.build(CaptionInput(emptyList(), "one", "", 7), Mode.Dictation, 9, 4)))
        // Segment 8 releases the hold, so only one line is left.
        assertEquals(listOf(Tone.Open to "one"), lines(layout.build(CaptionInput(emptyList(), "one", "", 8), Mode.Dictation, 9, 4)))
        layout.build(CaptionInput(emptyList(), "one two three", "", 8), Mode.Dictation, 9, 4)
        layout.reset()
        // reset clears the hold even though segment 8 had two lines.
        assertEquals(listOf(Tone.Open to "one"), lines(layout.build(CaptionInput(emptyList(), "one", "", 8), Mode.Dictation, 9, 4)))
        val blank = CaptionLine("", Tone.Blank)
        val a = CaptionLine("a", Tone.Old)
        val b = CaptionLine("b", Tone.Recent)
        // stabilize pads with Blank lines at the top up to the count, or keeps only the last lines
        // when there are more.
        assertEquals(listOf(blank, a, b), CaptionLayout.stabilize(listOf(a, b), 3))
        assertEquals(listOf(b), CaptionLayout.stabilize(listOf(a, b), 1))
    }
}
