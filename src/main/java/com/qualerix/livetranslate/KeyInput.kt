package com.qualerix.livetranslate

import android.view.KeyEvent

/**
 * Maps key events to gestures. Time is injected so the debounce
 * discipline is unit-testable off-device.
 */
class KeyInput(private val clock: () -> Long = { System.currentTimeMillis() }) {

    // These start far in the past, so the first key is never guarded. Halving keeps now minus them
    // from overflowing.
    private var lastNavAt = Long.MIN_VALUE / 2
    private var armedAt = Long.MIN_VALUE / 2

    /** Call when an overlay (grid/menu) opens so its opening hold is swallowed. */
    fun arm() { armedAt = clock() }

    /** Map a key event to a gesture. ENTER, NUMPAD_ENTER and DPAD_CENTER are
        the TAP; BACK and ESCAPE are BACK; the D-pad arrows navigate. */
    fun map(keyCode: Int, repeatCount: Int = 0): Gesture? {
        // repeatCount>0 is a held key delivering repeated DOWN events, not a
        // new press, so those are dropped.
        if (repeatCount > 0) return null
        val now = clock()
        return when (keyCode) {
            // Back is never debounced or armed, so it always closes at once.
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> Gesture.BACK
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // lastNavAt moves only on accepted presses. Arrows at 0, 200 and 400 ms yield
                // gestures at 0 and 400.
                if (now - lastNavAt < GUARD_MS) null
                else {
                    lastNavAt = now
                    // Up/left = prev; down/right = next.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                        keyCode == KeyEvent.KEYCODE_DPAD_LEFT) Gesture.PREV else Gesture.NEXT
                }
            }
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            KeyEvent.KEYCODE_DPAD_CENTER ->
                // Swallow the hold of a tap-to-show opening this overlay — only
                // confirm keys are guarded; nav/back work the instant it opens.
                if (now - armedAt < GUARD_MS) null else Gesture.TAP
            else -> null
        }
    }

    companion object {
        /** Suppress the confirm key for this long after an overlay appears, so the
         *  hold of a tap-to-show can't also confirm the freshly-shown overlay.
         *  Navigation repeated inside the same window is ignored too. */
        const val GUARD_MS = 300L
    }
}
