package com.garromex.app.companion

/** The order the library shows in. */
enum class LibrarySort(val id: Int, val label: String) {
    NAME(0, "NAME"), LAST_PLAYED(1, "LAST PLAYED"), DATE_ADDED(2, "DATE ADDED");

    companion object {
        fun of(id: Int): LibrarySort = entries.firstOrNull { it.id == id } ?: NAME
    }
}
