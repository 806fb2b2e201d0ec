package com.garromex.app.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.Prefs
import com.garromex.app.companion.data.LibraryView
import com.garromex.app.companion.data.RomCategory
import com.garromex.app.companion.i18n.stripAccents
import kotlin.time.Clock

private fun searchable(s: String) = stripAccents(s).lowercase()

/** True when every space-separated term of [query] occurs in one of [names],
 *  ignoring case and accents. */
fun matchesLibrarySearch(query: String, names: List<String>): Boolean {
    val lowered = names.map { searchable(it) }
    return searchable(query).split(' ').filter { it.isNotEmpty() }
        .all { term -> lowered.any { it.contains(term) } }
}

/** Per-device library display state: layout (list/grid), sort order, and per-ROM favorites. */
class LibraryPreferences private constructor(
    private val storage: Storage,
    private val now: () -> Long,
) {
    private val prefs: Prefs get() = storage.prefs

    private data class Record(
        val layout: LibraryLayout,
        val sort: LibrarySort,
        val view: LibraryView,
        val favorites: Set<String>,
        val played: Map<String, Long>,
        val added: Map<String, Long>,
        val last: String?,
        val names: Map<String, String>,
        val viewOrder: List<Int>,
    )

    /**
     * Compose state holding a snapshot of the stored values. Every setter writes to prefs first
     * and then re-reads the whole record, so observers recompose with what was actually persisted.
     */
    private var record by mutableStateOf(read())

    val layout: LibraryLayout get() = record.layout
    val sort: LibrarySort get() = record.sort
    val view: LibraryView get() = record.view
    val grid: Boolean get() = layout == LibraryLayout.GRID
    val favorites: Set<String> get() = record.favorites

    /** Last-played epoch millis per ROM path. */
    val played: Map<String, Long> get() = record.played

    /** Date-added epoch millis per ROM path. */
    val added: Map<String, Long> get() = record.added
    val last: String? get() = record.last

    /** Custom category tabs, by id, in display order. Empty means the views' own order. */
    val viewOrder: List<Int> get() = record.viewOrder

    private fun read() = Record(
        layout = LibraryLayout.of(prefs.libraryViewMode),
        sort = LibrarySort.of(prefs.librarySort),
        view = LibraryView.of(prefs.libraryView),
        favorites = prefs.favoriteRoms,
        played = prefs.romPlayTimes(),
        added = storage.added.all().mapValues { it.value.millis },
        last = prefs.lastRomPath,
        names = prefs.romDisplayNames(),
        viewOrder = prefs.libraryViewOrder.split(',').mapNotNull { it.trim().toIntOrNull() },
    )

    /** Re-reads the stored state, including the added dates. */
    fun reload() {
        // The added-dates store is refreshed before read(), because read() copies its current
        // contents.
        storage.added.reload()
        record = read()
    }

    fun setGrid(on: Boolean) = setLayout(if (on) LibraryLayout.GRID else LibraryLayout.LIST)

    fun setLayout(layout: LibraryLayout) {
        prefs.libraryViewMode = layout.ordinal
        record = read()
    }

    fun setSort(sort: LibrarySort) {
        prefs.librarySort = sort.id
        record = read()
    }

    fun setView(view: LibraryView) {
        prefs.libraryView = view.id
        record = read()
    }

    /** Stores the custom tab order; saved ids not in [order] keep their relative place after it. */
    fun setViewOrder(order: List<LibraryView>) {
        // Keeps previously saved ids that are missing from the new order. Saved [3,1,5] with order
        // [1,2] is stored as "1,2,3,5".
        val tail = viewOrder.filterNot { saved -> order.any { it.id == saved } }
        prefs.libraryViewOrder = (order.map { it.id } + tail).joinToString(",")
        record = read()
    }

    /** Applies the saved tab order to [views]; unordered views keep their position in the list. */
    fun orderViews(views: List<LibraryView>): List<LibraryView> {
        val order = viewOrder
        if (order.isEmpty()) return views
        val ordered = views.filter { it.id in order }.sortedBy { order.indexOf(it.id) }.toMutableList()
        for (tab in views.filterNot { it.id in order }) {
            // Unordered tabs go back to their original index, clamped to the current size. For
            // views [A,B,C,D] and order [C,A]: B goes to index 1, giving [C,B,A], then D goes to
            // index 3, giving [C,B,A,D].
            ordered.add(minOf(views.indexOf(tab), ordered.size), tab)
        }
        return ordered
    }

    fun setFavorite(id: String, on: Boolean) {
        prefs.favoriteRoms = if (on) favorites + id else favorites - id
        record = read()
    }

    fun toggleFavorite(id: String) = setFavorite(id, id !in favorites)

    fun recordPlay(id: String) {
        prefs.recordRomPlayed(id, now())
        record = read()
    }

    /** Stamps date-added for [ids]; [initial] is passed on to the added-dates store. */
    fun recordAdded(ids: List<String>, initial: Boolean = false) {
        storage.added.record(ids, initial, now())
        record = read()
    }

    /** Drops a single ROM's library records. */
    fun forget(id: String) {
        storage.added.forget(id)
        prefs.favoriteRoms = favorites - id
        // The last-played path is cleared only when it points at the ROM being forgotten.
        if (last == id) prefs.lastRomPath = null
        record = read()
    }

    /** The user-chosen display name for [id], or [fallback] when none is set. */
    fun displayName(id: String, fallback: String): String = record.names[id] ?: fallback

    /** Sets or clears [id]'s display name; a blank name or one equal to [fallback] clears it. */
    fun rename(id: String, proposed: String, fallback: String) {
        // Trims the input. A blank name, or one equal to the fallback, becomes null, which clears
        // the stored name.
        val value = proposed.trim().takeIf { it.isNotBlank() && it != fallback }
        // Skips the write and re-read when the name would not change.
        if (value == record.names[id]) return
        prefs.setRomDisplayName(id, value)
        record = read()
    }

    /** Whether [id] counts as newly added at the current time. */
    fun isNew(id: String): Boolean = storage.added.isNew(id, now())

    /**
     * Sorts [roms] by [order] with favorites pinned to the top; derived from the current favorites, played, and added state.
     */
    fun <T> ordered(
        roms: List<T>,
        order: LibrarySort = sort,
        id: (T) -> String,
    ): List<T> {
        // The recent list is read fresh on each call and is not kept in the record.
        val curated = prefs.recentRomPaths()
        val sorted = when (order) {
            // NAME leaves the incoming order unchanged.
            LibrarySort.NAME -> roms
            // ROMs never played count as 0 and sink to the bottom. Ties fall back to their place
            // in the recent list, and ROMs not in that list go last. The sort is stable, so any
            // remaining ties keep the input order.
            LibrarySort.LAST_PLAYED -> roms.sortedWith(
                compareByDescending<T> { played[id(it)] ?: 0L }
                    .thenBy { rom -> curated.indexOf(id(rom)).takeIf { it >= 0 } ?: Int.MAX_VALUE },
            )
            LibrarySort.DATE_ADDED -> roms.sortedByDescending { added[id(it)] ?: 0L }
        }
        // partition keeps relative order, so favorites stay sorted among themselves.
        val (pinned, rest) = sorted.partition { id(it) in favorites }
        return pinned + rest
    }

    /**
     * The [view] tab's ROMs. RECENT keeps played or recent ROMs, latest play first,
     * ties broken by their place in the recent list.
     */
    fun <T> filtered(
        roms: List<T>,
        view: LibraryView,
        id: (T) -> String,
        platform: (T) -> RomCategory?,
        category: (T) -> RomCategory? = platform,
        randomized: (T) -> Boolean = { false },
    ): List<T> = when (view) {
        LibraryView.ALL -> roms
        LibraryView.FAVORITES -> roms.filter { id(it) in favorites }
        LibraryView.RECENT -> {
            val curated = prefs.recentRomPaths()
            roms.filter { id(it) in played || id(it) in curated }
                .sortedWith(
                    compareByDescending<T> { played[id(it)] ?: 0L }
                        .thenBy { rom -> curated.indexOf(id(rom)).takeIf { it >= 0 } ?: Int.MAX_VALUE },
                )
        }
        LibraryView.HACKS -> roms.filter { category(it) == RomCategory.HACK }
        LibraryView.RANDOMIZED -> roms.filter(randomized)
        else -> roms.filter { platform(it) == view.platform }
    }

    private data class Storage(
        val prefs: Prefs,
        val added: LibraryAddedDates,
    )

    private companion object {
        fun legacy(read: () -> String, write: (String) -> Unit): Storage {
            val store = LegacyLibraryStore(read, write)
            // One legacy store backs both the prefs and the added dates through the same
            // read/write pair.
            return Storage(Prefs(store), store.added)
        }
    }

    constructor(
        prefs: Prefs,
        added: LibraryAddedDates,
        now: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    ) : this(Storage(prefs, added), now)

    constructor(
        read: () -> String,
        write: (String) -> Unit,
        now: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    ) : this(legacy(read, write), now)
}
