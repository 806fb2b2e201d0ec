package com.garromex.app.companion.data

/** A move's name, type and base power. */
data class MoveInfoLookup(val name: String, val type: Int, val power: Int = 0)
