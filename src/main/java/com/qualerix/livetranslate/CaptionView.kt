package com.qualerix.livetranslate

import android.content.Context
import android.graphics.Paint
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The left column: status line + the translation rows, newest anchored at the
 * bottom. The max visible row count is derived from the view's measured
 * height, so the caption never scrolls — only rows clear off the top.
 *
 * Row padding comes from [CaptionLayout.stabilize]; the view only paints.
 */
class CaptionView(context: Context) : FrameLayout(context) {

    private val status: TextView = label(context, 11f, Green.second).apply {
        gravity = Gravity.END
    }
    private val lines = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.BOTTOM
    }
    private val rows = ArrayList<TextView>()

    private var textSizeSp = 13f
    private var rowCap = 3          // absolute ceiling, set via setRowCap
    var maxLines = 4                // effective rows at the current font size
        private set
    var budget = 30
        private set

    init {
        addView(status, LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT, Gravity.TOP))
        // This top margin matches statusReserve in measureRows, so the rows start below the status
        // line.
        addView(lines, LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT).apply { topMargin = dp(context, 20f).toInt() })
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Deferred; the size is read again when the posted call runs.
        post { measureRows(width, height) }
    }

    /** Settings "rows" sets the ceiling; height still scales it down from there. */
    fun setRowCap(n: Int) {
        if (n == rowCap) return
        rowCap = n
        // Before the first layout the width is 0, and onSizeChanged measures later.
        if (width > 0) measureRows(width, height)
    }

    /** Settings "font size". Recompute maxLines/budget and rebuild rows. */
    fun setFontSize(sp: Float) {
        if (sp == textSizeSp) return
        textSizeSp = sp
        if (width > 0) measureRows(width, height)
    }

    private fun measureRows(fullW: Int, fullH: Int) {
        val w = fullW - paddingLeft - paddingRight
        val h = fullH - paddingTop - paddingBottom

        // How many rows fit at this font size, bounded by the row cap.
        val probe = Paint().apply {
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textSizeSp, resources.displayMetrics)
        }
        val rowH = (probe.fontSpacing * LINE_GAP).toInt()
        val statusReserve = dp(context, 20f)
        // Rows that fit below the status reserve, clamped to 1..rowCap; rowCap must be at least 1
        // or coerceIn throws. Example: h=200px, reserve 40px, rowH 42px gives 160/42 = 3.8, so 3
        // rows.
        maxLines = ((h - statusReserve) / rowH).toInt().coerceIn(1, rowCap)

        // CJK glyphs are square at the current font size; latin glyphs are about
        // half that.
        val cjk = probe.measureText("가") / 2f
        // The budget counts half-glyph columns, with 8% slack and one spare, and is never below
        // 10. Example: w=300px with a 26px glyph gives 300/13*0.92 = 21.2, so a budget of 20.
        budget = maxOf(10, (w / cjk * 0.92f).toInt() - 1)

        // Grow or trim the row set; shrink from the top, oldest rows clear off first.
        while (rows.size < maxLines) {
            val tv = label(context, textSizeSp, Green.full).apply {
                gravity = Gravity.CENTER
                setMaxLines(1)
                ellipsize = TextUtils.TruncateAt.END
            }
            lines.addView(tv)
            rows.add(tv)
        }
        // Excess rows are removed from index 0, the top, so the bottom rows stay anchored.
        while (rows.size > maxLines) lines.removeView(rows.removeAt(0))
        // Every row, old or new, gets the height for the current font size.
        rows.forEach { it.layoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, rowH) }
        lines.requestLayout()

        // This runs after every measure, even when the row count is unchanged.
        onRowsChanged?.invoke()
    }

    var onRowsChanged: (() -> Unit)? = null

    fun setStatus(text: String) { status.text = text }

    fun rowCount() = rows.size

    /** Paint a caption. */
    fun show(caption: List<CaptionLine>) {
        // Row stability pads the top with blanks.
        val padded = CaptionLayout.stabilize(caption, rows.size)
        // padded is indexed per row, so stabilize must return at least rows.size lines.
        rows.indices.forEach { i ->
            val line = padded[i]
            val tv = rows[i]
            // Text is set only when it changed, so an unchanged row is not laid out again.
            if (tv.text != line.text) tv.text = line.text
            tv.setTextColor(when (line.tone) {
                Tone.Recent -> Green.full
                Tone.Open -> Green.body
                Tone.Old -> Green.second
                Tone.Source -> Green.second
                Tone.Blank -> Green.second
            })
            // Source runs one step below the shared body size; translations
            // stay at textSizeSp.
            tv.textSize = if (line.tone == Tone.Source) textSizeSp * 0.85f else textSizeSp
        }
    }

    /** Fade the caption rows in place. */
    fun dim(dimmed: Boolean) {
        lines.alpha = if (dimmed) 0.35f else 1f
    }

    /** Overlay message: a title over a hint. */
    fun message(title: String, hint: String) {
        // The title takes the bright row and the hint the dim one. The rows above them are padded
        // by stabilize.
        show(listOf(CaptionLine(title, Tone.Recent),
                    CaptionLine(hint, Tone.Old)))
    }

    companion object {
        const val LINE_GAP = 1.6f
    }
}
