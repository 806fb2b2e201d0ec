/*
 * Holds a reason's text, its arguments (empty by default) and a good flag.
 */
package com.garromex.app.companion.data

data class AdviceReason(val text: String, val args: List<String> = emptyList(), val good: Boolean)
