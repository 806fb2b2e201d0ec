package com.garromex.app.companion.data

/** One Pokémon: species id, level, held item id and move ids. */
data class TrainerMon(
    val species: Int,
    val level: Int,
    val heldItem: Int,
    val moves: List<Int>,
)
