package com.garromex.app.companion.data

/** Result of raising a mon from [oldLevel] to [newLevel]. */
data class RaisePlan(
    val oldLevel: Int,
    val newLevel: Int,
    /** The species after the raise. */
    val species: Int,
    /** The species before the raise. Defaults to [species]. */
    val oldSpecies: Int = species,
    /** Learnable move ids. */
    val learnable: List<Int> = emptyList(),
    /** Evolution stages as species ids. */
    val stages: List<Int> = emptyList(),
)
