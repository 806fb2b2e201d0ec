package com.garromex.app.companion.ui

import com.garromex.app.companion.i18n.tk

// Filter choices for the Pokedex list; each label is localised.
enum class DexFilter(val label: String) {
    /**
     * Each label is localised once, when the enum class first loads.
     */
    ALL(tk("ALL")),
    CAUGHT(tk("CAUGHT")),
    HELD(tk("PARTY + PC")),
    SEEN(tk("SEEN ONLY")),
    UNSEEN(tk("NOT SEEN"))
}
