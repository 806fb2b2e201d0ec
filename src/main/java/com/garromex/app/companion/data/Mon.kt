package com.garromex.app.companion.data

/** One party Pokémon. */
data class Mon(
    val species: Int,
    val level: Int,
    val hp: Int,
    val maxHp: Int,
    val status: Long,
    val moves: IntArray,
    val pp: IntArray,
    val genderSymbol: Int = 0,
    val exp: Long? = null,
    val personality: Long = 0,
    val stats: MonStats? = null,
    val isEgg: Boolean = false,
    val heldItem: Int = 0,
    val nickname: String? = null,
    val shiny: Boolean = false,
    val pokerus: Int = 0,
)
