package com.garromex.app.companion.ui.theme

/** Side bar styles, with the label shown for each. */
enum class SideBars(val label: String) {
    /**
     * Saved values are entry positions, so reordering the entries changes what stored ints mean.
     */
    DEFAULT("DEFAULT"),
    BLACK("BLACK"),
    PICTURES("MY PICTURES");

    companion object {
        /** Tolerant read of the saved value: unknown/corrupt → DEFAULT. */
        fun of(value: Int): SideBars = entries.getOrNull(value) ?: DEFAULT
    }
}
