package com.garromex.app.companion.data

/**
 * One moveset slot: the move, and how it fares against each foe.
 */
data class MoveView(val name: String, val type: String, val pp: Int, val power: Int, val vs: List<MoveVsFoe> = emptyList(), val id: Int = 0, val maxPp: Int = 0)
