package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

// The grid's strength levels; [next] cycles through them.
enum class GridStrength(val label: String) {
    SOFT(tk("SOFT")),
    MEDIUM(tk("MEDIUM")),
    STRONG(tk("STRONG"));

    /**
     * Wraps around after the last entry, so STRONG.next() is SOFT.
     */
    fun next(): GridStrength = entries[(ordinal + 1) % entries.size]
}
