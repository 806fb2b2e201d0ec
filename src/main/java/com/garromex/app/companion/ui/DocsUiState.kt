package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.DocsApi
import com.garromex.app.DocsSearch

/**
 * Nav state the composable reads. `page == null` is the contents screen; non-null is
 * a doc opened by slug. The back stack of previously opened slugs is held here.
 */
class DocsUiState(initialPage: String? = null, initialQuery: String = "") {
    var page: String? by mutableStateOf(initialPage)
        private set
    internal var anchor: String? by mutableStateOf(null) // heading fragment to scroll to when opening a doc
    internal var query: String by mutableStateOf(initialQuery)
    private val history = mutableStateListOf<String>()

    // Scroll position of the contents list.
    internal val contents = LazyListState()

    internal var manual: DocsApi.Manual? by mutableStateOf(null)
    internal var status: Status by mutableStateOf(Status.LOADING)

    // One-time setup guard.
    internal var started = false

    /** Cross-slug link: push the current doc, jump to the target (optionally at a heading). */
    fun open(
        slug: String,
        anchor: String? = null,
    ) {
        // A same-slug open (a heading jump within the doc) pushes nothing, and neither does an
        // open from the contents screen, so back never revisits a duplicate.
        page?.takeIf { it != slug }?.let { history.add(it) }
        page = slug
        this.anchor = anchor
    }

    /** Back: true if it consumed the gesture. */
    fun back(): Boolean =
        if (page == null) {
            // On the contents screen the gesture is left for the host to handle.
            false
        } else {
            // With an empty history this yields null, so the last back returns to the contents
            // screen.
            page = history.removeLastOrNull()
            // Clears the target's heading so the returned-to doc does not scroll to it.
            anchor = null
            true
        }

    /** Search index over the loaded manual, built on first request and cached. */
    internal var search: DocsSearch? = null

    internal fun searchIndex(): DocsSearch? {
        val loaded = manual ?: return null
        return search ?: DocsSearch(loaded).also { search = it }
    }

    enum class Status { LOADING, READY, OFFLINE }
}
