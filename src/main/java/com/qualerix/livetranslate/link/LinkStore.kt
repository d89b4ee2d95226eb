package com.qualerix.livetranslate.link

import android.content.SharedPreferences

/** The tokens of paired phones, kept in the app's SharedPreferences. */
class LinkStore(private val sp: SharedPreferences) {
    fun has(token: String) = token in tokens()

    fun add(token: String) = sp.edit().putStringSet(KEY, tokens() + token).apply()

    private fun tokens(): Set<String> = sp.getStringSet(KEY, null) ?: emptySet()

    companion object {
        private const val KEY = "linkTokens"
    }
}
