/*
 * Lists the four gestures that key events are mapped to.
 */
package com.qualerix.livetranslate

enum class Gesture { TAP, PREV, NEXT, BACK }
