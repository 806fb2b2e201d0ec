package com.garromex.app.companion.ui.theme

/**
 * Where a look's backdrop comes from.
 */
enum class LookBackground(val label: String) {
    /**
     * Stored by position, so reordering these entries changes what saved numbers mean.
     */
    DEFAULT("DEFAULT"),

    /** The user's picture. */
    PICTURE("MY PICTURE"),

    /** The plain app backdrop. */
    SAME_AS_APP("SAME AS APP");

    companion object {
        /** The entry at [wire], or [DEFAULT] when there is none. */
        fun of(wire: Int): LookBackground = entries.getOrNull(wire) ?: DEFAULT
    }
}
