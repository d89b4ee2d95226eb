/*
 * Draws a black, rounded, green-bordered menu panel whose rows are built once and reused on later
 * show calls. Each row box holds a label that takes the spare width and a right-aligned value.
 * rowBoxes and rowViews grow together, so they stay index-aligned. show adds any missing rows,
 * hides surplus ones, then colors each row by its selected and enabled state.
 */
package com.qualerix.livetranslate

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/** Overlay menu: labels on the left, values on the right, selected row
    highlighted. */
class MenuView(context: Context) : LinearLayout(context) {

    /**
     * Label and value views for the row box at the same index.
     */
    private val rowViews = ArrayList<Pair<TextView, TextView>>()
    private val rowBoxes = ArrayList<LinearLayout>()

    init {
        orientation = VERTICAL
        val pad = dp(context, 12f).toInt()
        setPadding(pad, pad / 2, pad, pad / 2)
        background = GradientDrawable().apply {
            setColor(0xFF000000.toInt())
            cornerRadius = dp(context, 6f)
            setStroke(dp(context, 1f).toInt(), Green.second)
        }
    }

    fun show(items: List<MenuItem>, selected: Int) {
        // Rows are only ever appended, never removed: showing 5 items and then 3 keeps all 5 boxes
        // and hides the last 2.
        while (rowBoxes.size < items.size) {
            val (name, value) = label(context, 15f, Green.body) to
                    label(context, 15f, Green.full).apply { gravity = Gravity.END }
            rowBoxes.add(LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(context, 40f).toInt()   // near-equal insets top/bottom
                setPadding(dp(context, 10f).toInt(), 0, dp(context, 10f).toInt(), 0)
                addView(name, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                addView(value, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            }.also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 2f).toInt() }) })
            rowViews.add(name to value)
        }
        // Loops over every box, not just items, so leftover rows from a longer earlier list get
        // hidden.
        rowBoxes.indices.forEach { i ->
            val show = i < items.size
            rowBoxes[i].visibility = if (show) VISIBLE else GONE
            if (!show) return@forEach
            // If selected is outside 0 until items.size, no row is highlighted.
            val item = items[i]; val sel = i == selected
            rowViews[i].let { (name, value) ->
                name.text = (if (sel) "▸ " else "   ") + item.label
                value.text = item.value
                name.setTextColor(when {
                    // The disabled check comes first, so a disabled row keeps its dim label even
                    // when it is selected; it still gets the highlight box.
                    !item.enabled -> Green.divider
                    sel -> Green.full
                    else -> Green.body
                })
                value.setTextColor(if (item.enabled) Green.full else Green.divider)
            }
            // Each call builds a new drawable for the selected row and clears the background of
            // every other row.
            rowBoxes[i].background = if (sel) GradientDrawable().apply {
                setColor(Green.fill)
                cornerRadius = dp(context, 4f)
                setStroke(dp(context, 2f).toInt(), Green.full)
            } else null
        }
    }
}
