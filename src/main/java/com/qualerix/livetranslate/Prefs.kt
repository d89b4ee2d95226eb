/*
 * Maps each property to one key of the private "livetranslate" SharedPreferences file. Getters
 * fall back to a default when a key is absent, and setters save with apply(), which writes in the
 * background. LinkStore is handed the same preferences, so its data lives in this file too.
 */
package com.qualerix.livetranslate

import android.content.Context
import com.qualerix.livetranslate.link.LinkStore

/** Everything the app keeps across restarts, in one SharedPreferences file. */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("livetranslate", Context.MODE_PRIVATE)

    /**
     * Mode.valueOf throws on a stored name that is no Mode constant; an absent key gives
     * Translate.
     */
    var mode: Mode
        get() = Mode.valueOf(sp.getString("mode", null) ?: Mode.Translate.name)
        set(v) = sp.edit().putString("mode", v.name).apply()
    var lastActiveMode: Mode
        get() = Mode.valueOf(sp.getString("lastActiveMode", null) ?: Mode.Translate.name)
        set(v) = sp.edit().putString("lastActiveMode", v.name).apply()
    /**
     * "ko" is the code of the first entry in TARGETS.
     */
    var target: String
        get() = sp.getString("target", null) ?: "ko"
        set(v) = sp.edit().putString("target", v).apply()
    /** An encoded [Situation]. */
    var ctx: String
        get() = sp.getString("ctx", null) ?: ""
        set(v) = sp.edit().putString("ctx", v).apply()
    /**
     * An absent key reads as the empty string.
     */
    var sonioxKey: String
        get() = sp.getString("sonioxKey", null) ?: ""
        set(v) = sp.edit().putString("sonioxKey", v).apply()
    var openaiKey: String
        get() = sp.getString("openaiKey", null) ?: ""
        set(v) = sp.edit().putString("openaiKey", v).apply()
    /** 13 sp is CaptionView's own start size. */
    var fontSp: Float
        get() = sp.getFloat("fontSp", 13f)
        set(v) = sp.edit().putFloat("fontSp", v).apply()
    /**
     * Both offsets start at 0 until the band is moved.
     */
    var offsetX: Int
        get() = sp.getInt("offsetX", 0)
        set(v) = sp.edit().putInt("offsetX", v).apply()
    var offsetY: Int
        get() = sp.getInt("offsetY", 0)
        set(v) = sp.edit().putInt("offsetY", v).apply()

    /**
     * It is built once per Prefs and shares sp with the properties above.
     */
    val linkStore = LinkStore(sp)
}
