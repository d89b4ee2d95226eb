/*
 * Shared view helpers that convert dp to pixels and build uniformly styled sans-serif labels.
 */
package com.qualerix.livetranslate

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.TextView

/**
 * Returns a Float pixel count; callers call toInt() where an Int size is needed.
 */
internal fun dp(context: Context, v: Float) =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, context.resources.displayMetrics)

internal fun label(context: Context, sizeSp: Float, color: Int) =
    TextView(context).apply {
        textSize = sizeSp
        setTextColor(color)
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        // Without font padding, a label's height follows the glyphs alone.
        includeFontPadding = false
    }
