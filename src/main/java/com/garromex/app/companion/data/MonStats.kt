package com.garromex.app.companion.data

/**
 * Per-creature stat data: [ivs], [evs] and computed [stats] as per-stat lists,
 * the [nature] index, the stat layout [kind], and the ability slot
 * [abilityNum] (null when unknown).
 */
data class MonStats(
    val ivs: List<Int>,
    val evs: List<Int>,
    val nature: Int,
    val stats: List<Int>,
    val kind: StatKind = StatKind.GBA,
    val abilityNum: Int? = null,
)
