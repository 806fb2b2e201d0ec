/*
 * Keeps the library screen's passing UI state (section, search query, open dialog, settings page)
 * in Compose state. View, sort and layout are not held here; they are read from and written to the
 * supplied preferences on every access. Each change to the query, view, sort or layout is reported
 * through changed with a Change value, so the caller can refresh. back() undoes one step per call
 * and returns false when it has nothing left to undo. actions() bundles these methods into a
 * LibraryActions for the screen.
 */
package com.garromex.app.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.garromex.app.companion.data.LibraryView

/**
 * Modal state of the library screen; view, sort and layout are read from and
 * written to [preferences].
 */
internal class LibraryCoordinator(
    private val preferences: () -> LibraryPreferences,
    private val settings: ((String?) -> Unit)? = null,
    private val changed: (Change) -> Unit = {},
) {
    var section by mutableStateOf(LibrarySection.GAMES); private set
    val view: LibraryView get() = preferences().view
    val sort: LibrarySort get() = preferences().sort
    var query by mutableStateOf(""); private set
    val grid: Boolean get() = preferences().grid
    val layout: LibraryLayout get() = preferences().layout
    var dialog by mutableStateOf<Dialog?>(null); private set
    var settingsPage by mutableStateOf<String?>(null); private set

    enum class Change { QUERY, VIEW, SORT, GRID }
    enum class Dialog { SEARCH, SORT, LAYOUT }

    fun selectSection(value: LibrarySection) {
        // SETTINGS is never stored directly here; openSettings decides whether the section
        // changes.
        if (value == LibrarySection.SETTINGS) openSettings(null) else section = value
    }
    fun help() = openSettings("HELP")
    private fun openSettings(page: String?) {
        settingsPage = page
        // With a settings callback, the callback gets the page and section stays as it was;
        // without one, the screen switches to the SETTINGS section itself.
        settings?.invoke(page) ?: run { section = LibrarySection.SETTINGS }
    }
    fun search(value: String) { query = value; changed(Change.QUERY) }
    fun openSearch() { dialog = Dialog.SEARCH }
    fun openSort() { dialog = Dialog.SORT }
    fun dismiss(value: Dialog) {
        // Clears only the named dialog, so dismissing SORT leaves an open SEARCH or LAYOUT dialog
        // in place.
        if (dialog == value) dialog = null
    }

    fun selectView(value: LibraryView) {
        // Choosing a view always returns the screen to GAMES.
        section = LibrarySection.GAMES
        preferences().setView(value)
        changed(Change.VIEW)
    }
    fun selectSort(value: LibrarySort) {
        preferences().setSort(value)
        dismiss(Dialog.SORT)
        changed(Change.SORT)
    }
    fun toggleGrid() {
        // With the flag set, this opens the layout dialog instead of flipping, and selectLayout
        // applies the choice.
        if (FlaggedFeatures.modernLook) {
            dialog = Dialog.LAYOUT
            return
        }

        // GRID becomes LIST, and any other layout becomes GRID.
        preferences().setLayout(if (layout == LibraryLayout.GRID) LibraryLayout.LIST else LibraryLayout.GRID)
        changed(Change.GRID)
    }
    fun selectLayout(value: LibraryLayout) {
        preferences().setLayout(value)
        dismiss(Dialog.LAYOUT)
        changed(Change.GRID)
    }

    fun back(): Boolean {
        when {
            dialog != null -> dialog = null
            section == LibrarySection.TOOLS -> section = LibrarySection.GAMES
            // Clearing the query goes through search, so changed(QUERY) still fires.
            section == LibrarySection.GAMES && query.isNotEmpty() -> search("")
            else -> return false
        }
        return true
    }
    fun actions(add: () -> Unit, refresh: () -> Unit) = LibraryActions(
        add = add,
        refresh = refresh,
        search = ::openSearch,
        sort = ::openSort,
        toggleGrid = ::toggleGrid,
        help = ::help,
        query = ::search,
        view = ::selectView,
        section = ::selectSection,
        reorderViews = ::reorderViews,
    )

    fun reorderViews(order: List<LibraryView>) {
        preferences().setViewOrder(order)
        changed(Change.VIEW)
    }
}
