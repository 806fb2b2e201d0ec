package com.garromex.app.companion.data

/**
 * The library's view tabs. ALL, FAVORITES and RECENT always show; the by-kind views (a platform,
 * a category or the randomized copies) only when some game belongs to them. [id] is what the
 * settings store.
 */
enum class LibraryView(
    val id: Int,
    val platform: RomCategory? = null,
    val category: RomCategory? = null,
    val randomized: Boolean = false,
) {
    ALL(0),
    FAVORITES(1),
    RECENT(2),
    GBA(3, platform = RomCategory.GBA),
    DS(4, platform = RomCategory.NDS),
    HACKS(5, category = RomCategory.HACK),
    RANDOMIZED(6, randomized = true);

    /** Shown only when a game of its kind is in the library. */
    val byKind: Boolean get() = platform != null || category != null || randomized

    companion object {
        /** The view stored under [id]; an unknown id opens ALL. */
        fun of(id: Int): LibraryView = entries.firstOrNull { it.id == id } ?: ALL
    }
}
