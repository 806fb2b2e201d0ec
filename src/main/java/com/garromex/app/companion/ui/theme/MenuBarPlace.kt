/*
 * Names where the menu bar sits. on turns AUTO into a concrete place from whether the window is
 * wide, side separates vertical bars from horizontal ones, and of reads a place back from its
 * ordinal.
 */
package com.garromex.app.companion.ui.theme

/**
 * Where the menu bar sits: on a side, at the top or bottom, or [AUTO] to choose from the
 * window's shape.
 */
enum class MenuBarPlace(val label: String) {
    /** Left when wide, bottom otherwise. */
    AUTO("AUTO"),
    LEFT("LEFT"),
    RIGHT("RIGHT"),
    TOP("TOP"),
    BOTTOM("BOTTOM");

    /** [AUTO] resolved against the live orientation. Everything else is already concrete. */
    fun on(wide: Boolean): MenuBarPlace =
        if (this == AUTO) if (wide) LEFT else BOTTOM else this

    /** Whether the bar runs vertically along a side. */
    val side: Boolean get() = this == LEFT || this == RIGHT

    /**
     * Because lookup is by ordinal, reordering the entries changes which place a stored index
     * picks.
     */
    companion object {
        /** Picked by ordinal; anything out of range falls back to [AUTO]. */
        fun of(i: Int): MenuBarPlace = entries.getOrNull(i) ?: AUTO
    }
}
