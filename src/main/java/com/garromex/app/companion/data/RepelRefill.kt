package com.garromex.app.companion.data

/**
 * Both lookups sort stably by steps, so equal counts keep list order. An empty list, or no
 * suitable kind, gives null.
 */
object RepelRefill {
    const val REFILL_AT = 20

    // The smallest step count still >= [steps] wins.
    fun kindOf(kinds: List<Pair<Int, Int>>, steps: Int): Int? =
        kinds.sortedBy { it.second }.firstOrNull { it.second >= steps }?.first

    // [kinds]: (id, steps) pairs. Picks the running kind while [inBag]
    // holds it, else the kind with the fewest steps that is owned.
    fun pick(
        kinds: List<Pair<Int, Int>>,
        inBag: (Int) -> Boolean,
        running: Int?,
    ): Pair<Int, Int>? = kinds.firstOrNull { running == it.first && inBag(it.first) }
        ?: kinds.sortedBy { it.second }.firstOrNull { inBag(it.first) }
}
