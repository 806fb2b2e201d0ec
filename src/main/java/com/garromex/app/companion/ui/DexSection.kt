package com.garromex.app.companion.ui

import com.garromex.app.companion.i18n.tk

/** The tabs of a creature's page in the Dex. */
enum class DexSection(val label: String) {
    /**
     * Each label is computed once, when the enum class is first initialised.
     */
    INFO(tk("INFO|dex section")),
    EVOLVE(tk("EVOLVE")),
    AREA(tk("AREA")),
    MOVES(tk("MOVES|dex section"))
}
