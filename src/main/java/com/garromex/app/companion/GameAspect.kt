package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

/** How the game image is fitted to its screen area. */
enum class GameAspect(val label: String) {
    ORIGINAL(tk("ORIGINAL")),
    STRETCH(tk("STRETCH")),
    /**
     * WIDE is labelled with the "EXPAND" key, not its own name.
     */
    WIDE(tk("EXPAND")),
}
