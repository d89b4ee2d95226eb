package com.qualerix.livetranslate

import org.json.JSONArray
import org.json.JSONObject

/**
 * The situation and terms sent as Soniox context. Prefs and SessionControl keep it encoded
 * as a string (ctx), where "" is the empty situation.
 */
data class Situation(val text: String, val terms: List<String>) {
    fun encode(): String =
        if (text.isEmpty() && terms.isEmpty()) "" else JSONObject().put("text", text).put("terms", JSONArray(terms)).toString()

    companion object {
        fun decode(ctx: String): Situation {
            if (ctx.isEmpty()) return Situation("", emptyList())
            val o = JSONObject(ctx)
            val terms = o.optJSONArray("terms") ?: JSONArray()
            return Situation(o.optString("text"), List(terms.length()) { terms.getString(it) })
        }
    }
}
