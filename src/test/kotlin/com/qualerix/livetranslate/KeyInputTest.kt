/*
 * Steps a fake clock through KeyInput. Taps are refused for a while after arm: 200 ms later they
 * are still refused, 300 ms later accepted. BACK and navigation pass. A second navigation 100 ms
 * after the first is dropped, while one 300 ms later is kept. Repeats and unmapped keys give null.
 */
package com.qualerix.livetranslate

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class KeyInputTest {
    @Test
    fun guardsTapsAfterArmAndDebouncesNavigation() {
        var now = 1000L
        val keys = KeyInput { now }
        assertEquals(Gesture.TAP, keys.map(KeyEvent.KEYCODE_ENTER))
        keys.arm()
        now += 200
        assertNull(keys.map(KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(Gesture.BACK, keys.map(KeyEvent.KEYCODE_ESCAPE))
        assertEquals(Gesture.NEXT, keys.map(KeyEvent.KEYCODE_DPAD_DOWN))
        now += 100
        assertEquals(Gesture.TAP, keys.map(KeyEvent.KEYCODE_NUMPAD_ENTER))
        assertNull(keys.map(KeyEvent.KEYCODE_DPAD_UP))
        now += 200
        assertEquals(Gesture.PREV, keys.map(KeyEvent.KEYCODE_DPAD_LEFT))
        assertNull(keys.map(KeyEvent.KEYCODE_ENTER, repeatCount = 1))
        assertNull(keys.map(KeyEvent.KEYCODE_A))
    }
}
