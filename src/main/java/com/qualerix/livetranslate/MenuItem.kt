/*
 * One menu row: its label, its shown value, and whether it's enabled.
 */
package com.qualerix.livetranslate

data class MenuItem(val label: String, val value: String, val enabled: Boolean = true)
