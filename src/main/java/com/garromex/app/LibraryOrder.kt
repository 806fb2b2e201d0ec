/*
 * Routes library search, sorting and view filtering to the companion helpers, keying each ROM by
 * its absolute path.
 */
package com.garromex.app

import android.content.Context
import com.garromex.app.companion.LibraryPreferences
import com.garromex.app.companion.LibrarySort
import com.garromex.app.companion.data.LibraryView
import com.garromex.app.companion.data.RomCategory
import com.garromex.app.companion.matchesLibrarySearch
import java.io.File

// Thin wrappers over the companion helpers — call sites stay short.
internal fun matchesSearch(query: String, names: List<String?>): Boolean =
    matchesLibrarySearch(query, names.filterNotNull())

/**
 * Builds a new LibraryPreferences on every call, pairing prefs with the context's RomAdded source,
 * and orders ROMs by their absolute path.
 */
internal fun sortLibrary(context: Context, prefs: Prefs, roms: List<File>, sort: LibrarySort): List<File> =
    LibraryPreferences(prefs, RomAdded.forContext(context)).ordered(roms, sort) { it.absolutePath }

/**
 * Filters an already-ordered list for the chosen view; platform and category map each ROM to a
 * RomCategory for that filter.
 */
internal fun libraryViewOf(
    context: Context,
    prefs: Prefs,
    sorted: List<File>,
    view: LibraryView,
    platform: (File) -> RomCategory,
    category: (File) -> RomCategory,
): List<File> = LibraryPreferences(prefs, RomAdded.forContext(context))
    .filtered(sorted, view, { it.absolutePath }, platform, category)
