package com.garromex.app.companion.data

/**
 * A party slot with its personality, held item, verdict and per-move flags.
 */
data class PartyTarget(
    val slot: Int,
    val personality: Long,
    val heldItem: Int,
    val verdict: SlotVerdict,
    val moves: List<Boolean> = emptyList(),
)
