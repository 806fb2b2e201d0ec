/*
 * Size choices with translated labels; step runs -1, 0, 1 around NORMAL.
 */
package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

enum class FieldHudSize(val label: String, val step: Int) {
    SMALL(tk("SMALL"), -1), NORMAL(tk("NORMAL"), 0), LARGE(tk("LARGE"), 1),
}
