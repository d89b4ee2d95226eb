package com.qualerix.livetranslate

/** Polishes a closed row's text; null when it can't. Called on the pipeline's worker. */
fun interface Refiner {
    /** target is "" when the text is the source itself, not a translation. */
    fun refine(text: String, source: String, target: String, situation: String): String?
}
