/*
 * Decides how much room the menu bar takes. compact folds AUTO into the window's width, and of
 * reads a size back from its ordinal, falling back to AUTO.
 */
package com.garromex.app.companion.ui.theme

/**
 * How much room the menu bar takes — its button touch targets and padding. COMPACT trades tapping
 * comfort for more screen; AUTO compacts only when the window is wide.
 */
enum class MenuBarSize(val label: String) {
    AUTO("AUTO"),
    NORMAL("NORMAL"),
    COMPACT("COMPACT");

    /** Whether the bar renders compact: always for COMPACT, and for AUTO only when [wide]. */
    fun compact(wide: Boolean): Boolean =
        this == COMPACT || (this == AUTO && wide)

    /**
     * Ordinal lookup ties stored indices to this entry order.
     */
    companion object {
        /** Picked by ordinal; anything out of range falls back to [AUTO]. */
        fun of(i: Int): MenuBarSize = entries.getOrNull(i) ?: AUTO
    }
}
