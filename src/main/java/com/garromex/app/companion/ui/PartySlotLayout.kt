package com.garromex.app.companion.ui

object PartySlotLayout {
    const val TEXT_TOP = 4
    const val GLYPH_H = 13
    /**
     * One duration per frame, so a full cycle is 50 ticks.
     */
    val ICON_FRAME_TICKS = intArrayOf(6, 8, 14, 22)  // icon frame durations in ticks
    const val ICON_BOUNCE_UP = -3
    const val ICON_BOUNCE_DOWN = 1
}
