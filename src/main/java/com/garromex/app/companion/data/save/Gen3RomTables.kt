package com.garromex.app.companion.data.save

/**
 * Addresses of a Gen 3 game's data tables, plus layout details that differ
 * between games.
 */
data class Gen3RomTables(
    val family: String,
    val speciesInfo: Long,
    val learnsets: Long,
    val tmhmLearnsets: Long,
    val tmhmMoves: Long,
    val evolutions: Long,
    val abilityNames: Long,
    val speciesToNational: Long,
    val regionalOrder: Long,
    val regionalCount: Int,
    val eggSpecies: Int,
    val items: Long = 0,
    val speciesNames: Long = 0,
    val moveNames: Long = 0,
    val battleMoves: Long = 0,
    val itemLayout: ItemLayout = ItemLayout.VANILLA,
    /** Evolution slots per species. */
    val evosPerMon: Int = 5,
    /** Number of national dex species. */
    val nationalCount: Int = 386,
    val plainRecords: Boolean = false,
)
