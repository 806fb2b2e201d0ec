package com.garromex.app.companion.data

/**
 * Wild-encounter odds tables. Each list holds the per-slot probability
 * (in percent, summing to 100) for one encounter type.
 */
data class WildOdds(
    val land: List<Int>,
    val water: List<Int>,
    val rockSmash: List<Int>,
    val oldRod: List<Int>,
    val goodRod: List<Int>,
    val superRod: List<Int>,
    val sand: List<Int> = emptyList()
) {
    /**
     * Index i holds the percent chance for slot i; for example, GEN3 land has 12 slots, with
     * 20+20+10×4+5+5+4+4+1+1 = 100. GEN3 keeps the empty default for sand, so it has no sand
     * slots.
     */
    companion object {
        /** Gen III odds; no sand slots. */
        val GEN3 = WildOdds(
            land = listOf(20, 20, 10, 10, 10, 10, 5, 5, 4, 4, 1, 1),
            water = listOf(60, 30, 5, 4, 1),
            rockSmash = listOf(60, 30, 5, 4, 1),
            oldRod = listOf(70, 30),
            goodRod = listOf(60, 20, 20),
            superRod = listOf(40, 40, 15, 4, 1)
        )

        /** Quetzal odds, including sand slots. */
        val QUETZAL = WildOdds(
            land = listOf(10, 10, 10, 10, 10, 10, 10, 10, 5, 5, 5, 5),
            water = listOf(35, 25, 20, 15, 5),
            rockSmash = listOf(35, 25, 20, 15, 5),
            oldRod = listOf(70, 30),
            goodRod = listOf(60, 20, 20),
            superRod = listOf(30, 30, 20, 10, 10),
            sand = listOf(45, 45, 10)
        )
    }
}
