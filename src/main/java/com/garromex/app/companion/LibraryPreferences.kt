package com.garromex.app.companion

import com.garromex.app.companion.i18n.stripAccents

private fun searchable(s: String) = stripAccents(s).lowercase()

/** True when every space-separated term of [query] occurs in one of [names],
 *  ignoring case and accents. */
fun matchesLibrarySearch(query: String, names: List<String>): Boolean {
    val lowered = names.map { searchable(it) }
    return searchable(query).split(' ').filter { it.isNotEmpty() }
        .all { term -> lowered.any { it.contains(term) } }
}
