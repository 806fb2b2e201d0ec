package com.garromex.app.companion.data

/**
 * The live party snapshot the Nuzlocke side reads: name, level, HP, egg.
 */
data class NuzlockePartyMon(
    val personality: Long,
    val species: Int,
    val name: String,
    val level: Int,
    val hp: Int,
    val maxHp: Int,
    val isEgg: Boolean = false,
    /** Dex number; defaults to the species. */
    val dex: Int = species,
)
