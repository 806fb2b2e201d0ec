/*
 * Pairs a label string with an Int move value.
 */
package com.garromex.app.companion.data

data class TeachMove(
    val label: String,
    val move: Int,
)
