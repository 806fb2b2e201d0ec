/*
 * Describes where one game version keeps its Gen 2 data tables and maps between Pokédex numbers
 * and species ids. The optional dexOrder drives both directions, and a reverse index is built from
 * it once at construction. Without dexOrder, both mappings are the identity over 1..251.
 */
package com.garromex.app.companion.data

/** Per-version Gen 2 ROM table locations and quirks. */
data class Gen2DexTables(
    val baseData: Pair<Int, Int>,
    val dexEntryPointers: Pair<Int, Int>,
    val dexEntryBanks: Pair<Int, Int>,
    val picPointers: Pair<Int, Int>,
    val unownPicPointers: Pair<Int, Int>,
    val picsBanks: Pair<Int, Int>,
    val palettes: Pair<Int, Int>,
    val itemDescriptions: Pair<Int, Int>,
    val tmHmMoves: Pair<Int, Int>,
    val moveDescriptions: Pair<Int, Int>,
    val firstTm: Int,
    val tmItems: IntArray,
    val textDict: Pair<Int, Int>? = null,
    val packed: Gen2PackedText? = null,
    // Species of Pokédex #1..N; null = #1..#251 are species 1..251.
    val dexOrder: IntArray? = null,
    // Base stats entry size in bytes.
    val baseDataSize: Int = 32,
    val picBankDirect: Boolean = false,
    val unown: Int = 201,
    val lastItem: Int = firstTm - 1,
    val dexEntryFirstBank: Int = -1,
    val dexEntryFar: Boolean = false,
    val picBankFixes: Pair<Int, Int>? = null,
    val polished: IntArray? = null,
    val metricBody: Boolean = false,
    val evosAttacks: Pair<Int, Int>? = null,
) {
    /**
     * Holds each species' 1-based dex position, and unlisted species stay 0. For example, order
     * [152, 1, 152] gives back[152]=1 and back[1]=2. An empty order yields a one-slot array.
     */
    private val dexNumbers: IntArray? = dexOrder?.let { order ->
        // First listing wins.
        IntArray((order.maxOrNull() ?: 0) + 1).also { back ->
            order.forEachIndexed { i, species -> if (back[species] == 0) back[species] = i + 1 }
        }
    }

    val dexCount: Int get() = dexOrder?.size ?: 251

    /**
     * Out-of-range dex numbers return 0.
     */
    fun speciesOf(dex: Int): Int = if (dexOrder != null) dexOrder.getOrElse(dex - 1) { 0 } else dex.takeIf { it in 1..251 } ?: 0

    /**
     * Negative, unlisted or too-large species return 0.
     */
    fun dexOf(species: Int): Int = if (dexNumbers != null) dexNumbers.getOrElse(species) { 0 } else species.takeIf { it in 1..251 } ?: 0
}
