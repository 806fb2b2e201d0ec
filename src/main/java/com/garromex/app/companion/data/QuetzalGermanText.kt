package com.garromex.app.companion.data

/**
 * Species, move and item names for Quetzal, read from the game's text tables on top of the
 * built-in defaults.
 */
data class QuetzalGermanText(
    val species: Map<Int, String>,
    val moves: Map<Int, MoveInfo>,
    val items: Map<Int, String>,
)
