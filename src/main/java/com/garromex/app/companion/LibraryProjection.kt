package com.garromex.app.companion

import com.garromex.app.companion.data.LibraryView
import com.garromex.app.companion.data.RomCategory

/** Every view's slice of [library], computed once, together with the views
 *  worth showing and each view's game count. */
class LibraryProjection<T>(
    preferences: LibraryPreferences,
    val library: List<T>,
    id: (T) -> String,
    platform: (T) -> RomCategory?,
    category: (T) -> RomCategory? = platform,
    available: List<T> = library,
    randomized: (T) -> Boolean = { false },
) {
    // each game's platform, category and randomized flag are looked up once
    private val platforms = (library + available).distinct().associateWith { platform(it) }
    private val categories = platforms.keys.associateWith { category(it) }
    private val randomCopies = platforms.keys.filterTo(HashSet()) { randomized(it) }
    private val byView = LibraryView.entries.associateWith { view ->
        preferences.filtered(library, view, id, platforms::get, categories::get) { it in randomCopies }
    }

    fun open(want: LibraryView) = if (want in shown) want else LibraryView.ALL
    /** The views in the chosen order; a by-kind view is only shown when some
     *  available game belongs to it. */
    val shown = preferences.orderViews(LibraryView.entries.filter {
        !it.byKind || available.any { game ->
            when {
                it == LibraryView.HACKS -> categories[game] == RomCategory.HACK
                it.randomized -> game in randomCopies
                else -> platforms[game] == it.platform
            }
        }
    })

    val counts = byView.mapValues { (_, games) -> games.size }

    fun games(want: LibraryView): List<T> = byView[open(want)].orEmpty()
}
