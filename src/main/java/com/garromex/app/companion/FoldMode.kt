package com.garromex.app.companion

/**
 * How the game stage reacts to the device fold.
 * - [OFF] — never split along the hinge.
 * - [HALF_OPEN] — split only while the device reports a half-opened or
 *   separating fold.
 * - [ALWAYS] — split along the hinge regardless of the fold state.
 */
enum class FoldMode(val id: Int, val label: String) {
    OFF(0, "OFF"),
    HALF_OPEN(1, "HALF OPEN"),
    ALWAYS(2, "ALWAYS");

    companion object {
        /**
         * Unknown ids fall back to HALF_OPEN, so of(7) yields HALF_OPEN rather than failing.
         */
        fun of(id: Int): FoldMode = entries.firstOrNull { it.id == id } ?: HALF_OPEN
    }
}
