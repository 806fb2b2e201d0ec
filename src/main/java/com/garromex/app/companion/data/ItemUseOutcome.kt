package com.garromex.app.companion.data

/** The outcome of using an item -- an [ItemUseResult] plus extra detail. */
data class ItemUseOutcome(
    val result: ItemUseResult,
    val steps: Int = 0,
    val swapped: Int = 0,
    /** The item the mon holds after a give or take; 0 when not reported. */
    val heldNow: Int = 0,
)
