package com.qualerix.livetranslate

/** The display green at fixed alphas. */
object Green {
    private const val G = 0x40FF5E
    /**
     * The alpha goes in the top byte, with a in 0..1. Example: 0.48 gives round(122.4) = 122.
     */
    fun withAlpha(a: Double) =
        (Math.round(255 * a).toInt() shl 24) or G
    val full = withAlpha(1.0)
    val body = withAlpha(0.72)
    val second = withAlpha(0.48)
    val divider = withAlpha(0.24)
    val fill = withAlpha(0.12)   // menu selected-row fill
}
