package com.garromex.app.companion.ui.theme

/**
 * Where the tab bar sits relative to the content. [BOTTOM] is the fallback for an unknown index.
 */
enum class TabBarPlace(val label: String) {
    BOTTOM("BOTTOM"),
    TOP("TOP"),
    LEFT("LEFT"),
    RIGHT("RIGHT");

    /** True when the bar runs vertically, beside the content, rather than across above/below it. */
    val side: Boolean get() = this == LEFT || this == RIGHT

    companion object {
        /**
         * Index follows declaration order, so reordering entries remaps stored indexes; negative
         * or too-large indexes yield BOTTOM.
         */
        fun of(index: Int): TabBarPlace = entries.getOrNull(index) ?: BOTTOM
    }
}
