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
