package com.garromex.app.companion.data

/** A Gen IV cart's national-Dex wiring: its species and move tables, its front-sprite bundle and,
 *  for hacks, the mapping between national numbers and the cart's species slots. */
class Gen4DexTables(
    /** the species table, relative to assets/pokedex/ (eg "nds/platinum/dex.tsv"). */
    val pages: String,
    /** the front-sprite bundle, relative to the dex's sprite root. */
    val fronts: String,
    /** the machine → move-id table for the cart — TMs, then HMs. */
    val tmMoves: IntArray,
    /** how many machines the cart numbers. */
    val tmCount: Int = 92,
    /** the highest on-cart species slot. */
    val lastSpecies: Int = 493,
    /** whether this is a Gen V cart. */
    val gen5: Boolean = false,
    /** whether this is the Origin HeartGold hack. */
    val origin: Boolean = false,
    /** the machine → move-id table, read when asked for; takes the place of [tmMoves] when set. */
    val machineMoves: (() -> IntArray)? = null,
    /** whether this is the Heartfelt Gold hack. */
    val heartfelt: Boolean = false,
    /** the national → species slot mapping. null where this cart ships identity. */
    val speciesOf: ((Int) -> Int)? = null,
    /** the species slot → national mapping, the inverse of [speciesOf]. null where this cart
     *  ships identity. */
    val dexOf: ((Int) -> Int)? = null,
    /** whether this game dumps into the boundless slot. */
    val boundless: Boolean = false,
) {
    /** the machine → move-id table: [machineMoves]' answer where there is one, else [tmMoves]. */
    val moves: IntArray get() = machineMoves?.invoke() ?: tmMoves
    /** the species slot for national number [national] — its own number when the cart ships identity,
     *  the hack's mapping when it doesn't. */
    fun species(national: Int): Int = speciesOf?.invoke(national) ?: national
    /** the national number for species slot [species] — its own number when the cart ships identity,
     *  the inverse of the hack's mapping when it doesn't. */
    fun national(species: Int): Int = dexOf?.invoke(species) ?: species
}
