/*
 * Field HUD visual themes, each carrying a translated display label.
 */
package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

enum class FieldHudLook(val label: String) {
    GAME(tk("GAME")), GLASS(tk("GLASS")), WHITE_GLASS(tk("WHITE GLASS")), WINDOW(tk("WINDOW")),
}
