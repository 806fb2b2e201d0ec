/*
 * Holds what a library screen needs to draw one section: the games, the view tabs with per-view
 * counts, the query and the empty-state text.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.LibraryLayout
import com.garromex.app.companion.LibrarySection
import com.garromex.app.companion.data.LibraryView

/**
 * When layout is not passed, it follows grid: true gives GRID and false gives LIST.
 */
data class LibraryPresentation<T>(
    val games: List<T>,
    val grid: Boolean,
    val section: LibrarySection,
    val views: List<LibraryView>,
    val view: LibraryView,
    val counts: Map<LibraryView, Int>,
    val hasCatalog: Boolean,
    val query: String,
    val emptyText: String,
    val tools: List<LibraryTool> = emptyList(),
    val layout: LibraryLayout = if (grid) LibraryLayout.GRID else LibraryLayout.LIST
)
