package com.garromex.app.companion.data

/** A wild-table layout. [place] maps a method index to its slot; [sand] is -1 when the layout has no sand slot. */
data class WildLayout(
    val stride: Int,
    val land: Int = 0,
    val water: Int = 1,
    val rockSmash: Int = 2,
    val fishing: Int = 3,
    val sand: Int = -1,
    val odds: WildOdds = WildOdds.GEN3,
    val landOff: Int = 4, val setOff: Int = -1, val setCount: Int = 1,
) {
    /**
     * Only indices 0..3 are valid; anything else throws, and sand is never returned here.
     */
    fun place(method: Int): Int = listOf(land, water, rockSmash, fishing)[method]
}
