/*
 * Built-in HUD layouts with translated labels; declaration order sets the browse cycle.
 */
package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

enum class FieldHudLayout(val label: String) {
    CORNERS(tk("CORNERS")),
    CORNERS_2(tk("CORNERS 2")),
    RAILS(tk("RAILS")),
    DOCK(tk("DOCK")),
    WINGS(tk("WINGS")),
}
