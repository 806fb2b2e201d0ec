/*
 * Lists five button-pad skins, each holding a label obtained from tk.
 */
package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

/** Button-pad skin. */
enum class TouchLook(val label: String) {
    GLASS(tk("GLASS")), SOLID(tk("SOLID")), OUTLINE(tk("OUTLINE")),
    CONSOLE(tk("CONSOLE")), MODERN(tk("MODERN")),
}
