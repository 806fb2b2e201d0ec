package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

// A positionable block of the HUD: party strip, map, capture balls and the
// action buttons.
enum class HudBlock(val label: String) {
    PARTY(tk("PARTY")),
    MAP(tk("MINIMAP")),
    BALLS(tk("")),
    BUTTONS(tk("BUTTONS")),
}
