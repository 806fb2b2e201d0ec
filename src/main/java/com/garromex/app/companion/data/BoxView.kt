package com.garromex.app.companion.data

/** One PC box; a null entry in [mons] is an empty cell. */
data class BoxView(
    val name: String,
    val wallpaper: Int,
    val mons: List<MonView?>,
) {
    /**
     * Counts occupied cells only, so it can be below mons.size.
     */
    val count: Int get() = mons.count { it != null }
}
