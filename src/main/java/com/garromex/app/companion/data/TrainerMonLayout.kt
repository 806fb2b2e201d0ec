package com.garromex.app.companion.data

/** Record size and relative byte offsets of a Pokémon's fields within one record. */
data class TrainerMonLayout(
    val stride: Int,
    val movesOff: Int,
    val speciesOff: Int,
    val itemOff: Int,
    val levelOff: Int,
)
