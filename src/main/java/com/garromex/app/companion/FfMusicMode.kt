package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

/** How music plays during fast-forward. */
enum class FfMusicMode(val label: String) {
    /**
     * tk runs once for each label, when the enum is first loaded.
     */
    STEADY(tk("STEADY")),
    SPED_UP(tk("SPED-UP")),
    OFF(tk("OFF")),
}
