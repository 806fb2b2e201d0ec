package com.garromex.app.companion.data

/**
 * Trade evolution on a DS cart through the core's native field action: which carts carry the
 * helper, the action's argument words, and how its result words read.
 *
 * The words follow [DsBag]'s layout: word 0 packs the mode with the slot in bits 8 and up, word 2
 * holds the slot's personality and word 3 the party count. A query ([CHECK]) answers one word per
 * party slot from word 4 on, the species that slot evolves into (0 for none); an evolution
 * ([EVOLVE]) answers its result code in word 4.
 */
object DsTradeEvo {
    const val CHECK = 0
    const val EVOLVE = 1

    /** The first result word: a slot's target species on a query, the result code on an evolution. */
    private const val FIRST = 4

    /**
     * Game code and revision pairs whose trade-evolution helper is proved. The tree holds no list
     * of them, so no cart is proved and the feature stays off.
     */
    val CARTS: Set<Pair<String, Int?>> = emptySet()

    /** Whether the cart with this code and revision is in [CARTS]; a null revision never is. */
    fun proved(code: String, revision: Int?) = (code to revision) in CARTS

    /** The action's four argument words for [mode] on party [slot] holding [personality]. */
    fun args(mode: Int, slot: Int, personality: Long, partyCount: Int) = intArrayOf(
        mode or (slot shl 8), 0, personality.toInt(), partyCount,
    )

    /**
     * The query's answer as personality to target species, for the slots the current [party]
     * still holds: eggs, empty answers and words past the party are left out.
     */
    fun targets(results: IntArray, party: List<MonView>): Map<Long, Int> {
        val out = LinkedHashMap<Long, Int>()
        party.take(6).forEachIndexed { i, mon ->
            val to = results.getOrNull(FIRST + i) ?: 0
            if (!mon.isEgg && to > 0) out[mon.personality] = to
        }
        return out
    }

    /** An evolution's result code, read as [DsBag.outcome] reads the bag's: 0 done, 3-5 and 7 the party changed. */
    fun result(code: Int): TradeEvoResult = when (code) {
        0 -> TradeEvoResult.EVOLVING
        1 -> TradeEvoResult.NO_EVOLUTION
        2 -> TradeEvoResult.NOT_NOW
        3, 4, 5, 7 -> TradeEvoResult.MOVED
        else -> TradeEvoResult.FAILED
    }
}
