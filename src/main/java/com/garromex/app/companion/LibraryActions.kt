/*
 * Bundles the library screen's callbacks, passed as one value.
 */
package com.garromex.app.companion

import com.garromex.app.companion.data.LibraryView

/**
 * reorderViews defaults to doing nothing.
 */
internal class LibraryActions(
    val add: () -> Unit, val refresh: () -> Unit, val search: () -> Unit, val sort: () -> Unit,
    val toggleGrid: () -> Unit, val help: () -> Unit, val query: (String) -> Unit,
    val view: (LibraryView) -> Unit, val section: (LibrarySection) -> Unit,
    val reorderViews: (List<LibraryView>) -> Unit = {},
)
