package com.garromex.app.companion.data

/** The player's progress, bag and caught POKéMON, captured at scan time. */
class GuideContext(val progress: SaveProgress?,
    val bag: Set<Int>?, val caught: Set<Int>?) {
    /** True when the player has satisfied a [Have] requirement. */
    fun has(h: Have?): Boolean = when (h) {
        // A missing requirement, bag, caught set or progress always reads as not had.
        null -> false
        is Have.Item -> bag?.contains(h.item) ?: false
        is Have.Caught -> h.national.any { it in (caught ?: emptySet()) }
        is Have.Flag -> progress?.flag(h.flag) ?: false
    }
}
