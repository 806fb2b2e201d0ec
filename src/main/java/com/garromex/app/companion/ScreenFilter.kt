/*
 * Lists the selectable screen filters, each with a label produced through tk.
 */
package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

enum class ScreenFilter(val label: String) {
    NONE(tk("NONE")),
    LCD(tk("LCD")),
    LCD_PAPER(tk("LCD PAPER")),
    SCANLINES(tk("SCANLINES")),
    CRT(tk("CRT")),
}
