package com.garromex.app.companion.data

/** The game-specific data the level-up engine needs: the party mon
 *  layout plus lookup tables supplied as plain closures. */
data class LevelUpRules(
    val layout: PartyMonLayout,
    /** species -> EXP row. */
    val expRow: (Int) -> IntArray?,
    /** species -> base stats. */
    val baseStats: (Int) -> IntArray?,
    /** species -> evolution links. */
    val evolutions: (Int) -> List<EvoLink> = { emptyList() },
    /** species -> level-up moves. */
    val levelUpMoves: (Int) -> List<LevelMove> = { emptyList() },
    /** move id -> PP; null for moves that can't be learned. */
    val movePp: (Int) -> Int? = { null },
    /** species -> name bytes. */
    val speciesName: (Int) -> ByteArray? = { null },
    /** species -> whether it blocks evolution. */
    val blocksEvolution: (Int) -> Boolean = { false },
    /** species -> dex number. */
    val dexNumber: (Int) -> Int = { 0 },
)
