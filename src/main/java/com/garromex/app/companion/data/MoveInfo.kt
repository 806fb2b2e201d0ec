/*
 * Holds a move's name, type and base power, with power defaulting to zero.
 */
package com.garromex.app.companion.data

data class MoveInfo(val name: String, val type: Int, val power: Int = 0)
