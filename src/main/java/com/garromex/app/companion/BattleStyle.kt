package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

/**
 * Layout style of the battle panel (gen4=0, gen5=1).
 */
enum class BattleStyle(val id: Int, val label: String) {
    /** The default. */
    GEN4(0, tk("GEN 4")),

    GEN5(1, tk("GEN 5"));

    /**
     * Lookup takes the first entry with a matching id, so ids must stay unique.
     */
    companion object {
        /** Unknown ids fall back to the default. */
        fun of(id: Int) = entries.firstOrNull { it.id == id } ?: GEN4
    }
}
