package com.garromex.app

import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.companion.data.LibraryView
import java.io.File

class LauncherState {

    companion object {
        const val PAGE = 6
        private const val MEDIA_CACHE = 4
        // Durations of the fade-out and fade-in halves of swap().
        const val SWAP_OUT_MS = 130
        const val SWAP_IN_MS = 210
    }

    // The games on the shelf.
    var games by mutableStateOf<List<File>>(emptyList())
        private set

    // Library view tabs shown above the grid.
    var views by mutableStateOf<List<LibraryView>>(emptyList())

    var view by mutableStateOf(LibraryView.ALL)

    // Called when the d-pad steps to another view tab.
    var onPickView: (LibraryView) -> Unit = {}

    var selected by mutableIntStateOf(0)

    // True while the d-pad cursor is on the view tab row.
    var viewCursor by mutableStateOf(false)

    // Grid column count, used to step a whole row at a time.
    var columns by mutableIntStateOf(1)

    // Which header button has the d-pad cursor, or -1 when focus is down in the shelf/panel.
    var headerCursor by mutableIntStateOf(-1)
    var headerCount = 0

    // Bottom-nav cell the cursor is on, or -1 when focus isn't on the nav.
    var navCursor by mutableIntStateOf(-1)

    // Tool-tile cursor and the tile grid's column count.
    var toolCursor by mutableIntStateOf(0)
    var toolColumns = 1

    // Which shelf is on top; flipped by swap().
    var swapped by mutableStateOf(false)

    // 0 = idle, rising to 1 during the fade-out; back to 0 once the in-fade finishes.
    var transition by mutableFloatStateOf(0f)
        /**
         * Only swap() writes this.
         */
        private set

    // The open launcher menu, or null.
    var menu by mutableStateOf<LauncherMenu?>(null)

    // The shelf's scroll position, published for controls outside the grid.
    var scrollIndex = 0
    var scrollOffset = 0

    // Bumped by mediaChanged() so observers know to reload media.
    var mediaGeneration by mutableIntStateOf(0)

    // Recently-used media, kept as an access-ordered LRU of at most MEDIA_CACHE entries.
    // Accessed only through the synchronized cached/remember.
    private val cache = object : LinkedHashMap<String, LoadedMedia>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, LoadedMedia>?) =
            size > MEDIA_CACHE
    }

    /**
     * Null when games is empty.
     */
    val current: File? get() = games.getOrNull(selected)

    fun setGames(list: List<File>, prefer: String?, fresh: Boolean = false) {
        val keep = current?.absolutePath ?: prefer
        games = list
        if (fresh) { selected = 0; return }
        // Keep the current ROM if it is still listed, else the preferred path, else clamp the old
        // index. A 3-game list with selected 5 gives 2, and an empty list gives 0.
        selected = (list.indexOfFirst { it.absolutePath == keep }).takeIf { it >= 0 }
            ?: selected.coerceIn(0, (list.size - 1).coerceAtLeast(0))
    }

    // d-pad row movement across the header, the view tabs and the shelf grid.
    fun moveRow(delta: Int) {
        if (headerCursor >= 0) {
            // A header button owns the d-pad. DOWN drops to the view tabs, or to the grid if there are none.
            if (delta > 0) {
                headerCursor = -1
                viewCursor = views.isNotEmpty()
            }
            return
        }
        if (viewCursor) {
            // UP from the tab row lifts to the header. DOWN drops into the grid,
            // unless there are no games to place a cursor on.
            if (delta < 0) headerCursor = 0
            // UP always leaves the tab row; DOWN only does when there is a game to land on.
            if (delta < 0 || games.isNotEmpty()) viewCursor = false
            return
        }
        if (games.isEmpty()) {
            if (delta < 0) { if (views.isNotEmpty()) viewCursor = true else headerCursor = 0 }
            return
        }
        val next = selected + columns * delta
        // Moving UP off the top row lifts to the view tabs, or to the header if there are none.
        if (next < 0) {
            if (delta < 0) { if (views.isNotEmpty()) viewCursor = true else headerCursor = 0 }
        } else if (next > games.lastIndex) {
            // Taper: land on the last cell rather than eating the move at the bottom edge.
            if (selected / columns < games.lastIndex / columns) selected = games.lastIndex
        } else selected = next
    }

    fun moveColumn(delta: Int) {
        // With headerCount 0 the range collapses to 0..0, so the cursor stays on 0.
        if (headerCursor >= 0) { headerCursor = (headerCursor + delta).coerceIn(0, (headerCount - 1).coerceAtLeast(0)); return }
        // getOrNull makes stepping past the first or last tab do nothing instead of wrapping.
        if (viewCursor) { views.getOrNull(views.indexOf(view) + delta)?.let(onPickView); return }
        // One real column pages by PAGE rows instead.
        if (columns > 1) { if (games.isNotEmpty()) selected = (selected + delta).coerceIn(0, games.lastIndex) }
        else page(delta)
    }

    fun page(delta: Int) {
        if (games.isEmpty() || headerCursor >= 0 || viewCursor) return
        // One page is PAGE rows: with 3 columns a step moves 18 cells, clamped to the ends.
        selected = (selected + delta * PAGE * columns).coerceIn(0, games.lastIndex)
    }

    // Direct selection of a ROM: clear header, tab and nav focus so only the shelf holds the cursor.
    fun select(rom: File) {
        headerCursor = -1; viewCursor = false; navCursor = -1
        // A ROM not in the list leaves selected unchanged, but focus is still cleared.
        games.indexOfFirst { it.absolutePath == rom.absolutePath }.takeIf { it >= 0 }?.let { selected = it }
    }

    // True when the keyboard/d-pad cursor is resting on this ROM.
    fun isCursor(rom: File) = headerCursor < 0 && !viewCursor && navCursor < 0 && current?.absolutePath == rom.absolutePath

    // Swaps which shelf is on top: fade out, flip, fade in.
    // A swap already in progress makes further calls return immediately.
    private var swapping = false

    suspend fun swap(onSwapped: (Boolean) -> Unit) {
        if (swapping) return
        swapping = true
        try {
            animate(0f, 1f, animationSpec = tween<Float>(SWAP_OUT_MS, easing = FastOutLinearInEasing)) { v, _ -> transition = v }
            swapped = !swapped
            // Runs at full fade-out, so whatever the callback changes is hidden until the in-fade.
            onSwapped(swapped)
            animate(1f, 0f, animationSpec = tween<Float>(SWAP_IN_MS, easing = LinearOutSlowInEasing)) { v, _ -> transition = v }
        } finally {
            // Always end idle, even if the animation was cancelled.
            transition = 0f
            swapping = false
        }
    }

    @Synchronized fun cached(key: String) = cache[key]

    @Synchronized fun remember(key: String, m: LoadedMedia) { cache[key] = m }

    // Signals that media already shown has changed.
    fun mediaChanged() { mediaGeneration++ }
}
