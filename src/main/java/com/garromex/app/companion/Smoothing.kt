package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

/** The screen-smoothing cycle the companion backdrop steps through. */
enum class Smoothing(val label: String) {
    OFF(tk("OFF")), XBRZ(tk("xBRZ")), XBR(tk("xBR")), SCALEFX(tk("SCALEFX"));

    /**
     * Follows declaration order and wraps from SCALEFX to OFF, so reordering entries changes the
     * cycle.
     */
    fun next(): Smoothing = entries[(ordinal + 1) % entries.size]
}
