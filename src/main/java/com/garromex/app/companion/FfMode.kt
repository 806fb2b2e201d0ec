/*
 * Gives each fast-forward mode a display label built through tk.
 */
package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

/** The fast-forward modes. */
enum class FfMode(val label: String) {
    SMART(tk("SMART")),
    NORMAL(tk("NORMAL")),
}
