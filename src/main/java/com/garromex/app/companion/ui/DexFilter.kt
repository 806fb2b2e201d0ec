package com.garromex.app.companion.ui

import com.garromex.app.companion.i18n.tk

// Filter choices for the Pokedex list; each label is localised.
internal enum class DexFilter(val label: String) {
    /**
     * Each label is localised once, when the enum class first loads.
     */
    ALL("ALL".tk()),
    CAUGHT("CAUGHT".tk()),
    HELD("PARTY + PC".tk()),
    SEEN("SEEN ONLY".tk()),
    UNSEEN("NOT SEEN".tk())
}
