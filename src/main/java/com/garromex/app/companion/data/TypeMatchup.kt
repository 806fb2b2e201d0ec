/*
 * Immutable value holding a type name, a label and an integer percentage.
 */
package com.garromex.app.companion.data

data class TypeMatchup(val type: String, val label: String, val pct: Int)
