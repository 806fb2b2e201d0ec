package com.garromex.app.companion.data

/**
 * A battler as the battle engine holds it: species, level, its two types, HP, the status word,
 * moves with their PP and, where the game keeps them, ability, held item, the five stats
 * (Atk, Def, Spe, SpA, SpD) and the seven stat stages.
 */
data class BattleMon(
    val species: Int,
    val level: Int,
    val type1: Int,
    val type2: Int,
    val hp: Int,
    val maxHp: Int,
    val status1: Long,
    val moves: IntArray,
    val pp: IntArray,
    val ability: Int = 0,
    val item: Int = 0,
    val stats: IntArray = IntArray(0),
    val statStages: IntArray = IntArray(0),
    val shiny: Boolean = false,
    val personality: Long = 0L,
)
