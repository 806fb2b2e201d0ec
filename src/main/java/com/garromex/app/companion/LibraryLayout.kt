package com.garromex.app.companion

/** The library's view treatment: the list and the grid, then the immersive
 *  layouts - cartridges, carousel and spotlight. */
enum class LibraryLayout(val label: String) {
    LIST("LIST"),
    GRID("GRID"),
    CARTRIDGES("CARTRIDGES"),
    CAROUSEL("CAROUSEL"),
    SPOTLIGHT("SPOTLIGHT");

    /** Every layout from CARTRIDGES on is immersive; the list and grid are not. */
    val immersive get() = ordinal >= CARTRIDGES.ordinal

    companion object {
        fun of(id: Int): LibraryLayout = entries.getOrNull(id) ?: LIST
    }
}
