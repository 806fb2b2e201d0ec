package com.garromex.app.companion.data

private const val EVO_END = 65535
private const val MAX_FAMILY_LINKS = 24

/** Does this title have an evolutions table to read? */
fun hasEvolutions(t: PokedexTables): Boolean {
    // Gen 4 and cart-dex titles always report evolutions without checking any table.
    if (t.gen4 != null || t.cartDex) return true
    val evoLayout = t.evoLayout
    // An expansion evolutions offset of 0 counts as present; only a negative one means absent.
    return if (evoLayout != null) evoLayout.table != 0L || (t.expansion?.evolutionsOff ?: -1) >= 0
    else t.evolutions != 0L
}

/** Can a mon have a level-up moveset here? */
fun hasLearnsets(t: PokedexTables, g: GuideTables?): Boolean =
    t.gen4 != null || GbLearnsets.available(t) || t.cartDex || t.expansion?.levelUpOff?.let { it >= 0 } == true ||
        t.levelUpLearnsets != 0L || (g?.learnsets ?: 0L) != 0L

/** Wild-encounter areas render only when the wild headers table is known. */
fun hasCatchSpots(g: GuideTables?): Boolean = g != null && g.wildHeaders != 0L

/** What the dex pages read beyond the entry, kept for one ROM at a time. */
object DexDetails {
    // The evolution links of the last tables asked for; dropped when the ROM changes.
    @Volatile private var links: Pair<PokedexTables, Map<Int, List<EvoLink>>>? = null

    /** Evolution links by the species they start from, as the DS page tables give them; empty when [t] has none. */
    fun evolutions(t: PokedexTables): Map<Int, List<EvoLink>> {
        links?.takeIf { it.first == t }?.let { return it.second }
        val read = t.gen4?.let { Gen4Dex.evolutions(it) } ?: return emptyMap()
        links = t to read
        return read
    }

    /** Drops what was read from the previous ROM. */
    fun romChanged() { links = null }
}
