package com.garromex.app.companion.data

/**
 * A randomized run's data read from core memory: field item awards, in-game trades
 * (given/wanted species) and static encounters. Null maps mean "no data / unknown".
 */
class RandomizedGuide(
    val items: Map<Int, Int>,
    val trades: Map<String, Pair<Int, Int>>?,
    val statics: Map<Int, Int>?,
    /** Whether entries that cannot be verified are kept rather than filtered out. */
    val keepUnknown: Boolean = false,
)
