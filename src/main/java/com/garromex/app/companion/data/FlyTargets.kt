package com.garromex.app.companion.data

/**
 * Output of one fly prep: the result code plus the destinations to offer.
 * [flyerSlot]/[flyerPersonality] name the party mon used as the flyer.
 */
data class FlyTargets(
    val result: FlyResult,
    val destinations: List<Int> = emptyList(),
    val flyerSlot: Int = -1,
    val flyerPersonality: Long = 0L,
)
