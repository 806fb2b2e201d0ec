package com.garromex.app.companion.data

/**
 * A default result carries no targets, and move 0.
 */
data class PartyTargets(
    val result: ItemUseResult,
    val targets: List<PartyTarget> = emptyList(),
    val move: Int = 0,
)
