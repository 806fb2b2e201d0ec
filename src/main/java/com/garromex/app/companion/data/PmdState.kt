package com.garromex.app.companion.data

/**
 * Pokémon Mystery Dungeon Explorers state read from game RAM.
 */
data class PmdState(
    val teamName: String,
    val rankPoints: Int?,
    /** -1 when not in a dungeon; >= 0 = the current dungeon. */
    val dungeonId: Int = -1,
    /** Current floor number. */
    val floor: Int = 0,
    /** Per-member belly as (current, max). */
    val bellies: List<Pair<Int, Int>> = emptyList(),
    /** Per-member IQ. */
    val iq: List<Int> = emptyList(),
    val savings: Long = 0,
    val stairs: Pair<Int, Int>? = null,
    val leader: Pair<Int, Int>? = null,
    val team: List<Pair<Int, Int>> = emptyList(),
    val map: ByteArray? = null,
    val jobs: List<PmdJob> = emptyList(),
    val board: List<PmdJob> = emptyList(),
    val outlaws: List<PmdJob>? = null,
) {
    /**
     * Dungeon 0 counts as inside a dungeon. Only negative ids, such as the default -1, mean the
     * team is outside one.
     */
    val inDungeon get() = dungeonId >= 0
}
