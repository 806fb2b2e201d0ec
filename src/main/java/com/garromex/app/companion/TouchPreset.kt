package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

/**
 * Named control arrangements; the labels are tk()-translated presentation.
 */
enum class TouchPreset(val label: String) {
    CLASSIC(tk("CLASSIC")), SIDES(tk("SIDES")), COMPACT(tk("COMPACT")),
    MIRRORED(tk("MIRRORED")), RAISED(tk("RAISED")),
}
