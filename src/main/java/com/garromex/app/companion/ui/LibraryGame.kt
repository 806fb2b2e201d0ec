package com.garromex.app.companion.ui

/** A single game row in the Library screen. */
data class LibraryGame(
    val id: String,
    val label: String,
    /** Tap target; defaults to the id. */
    val path: String = id,
    val playing: Boolean = false,
    val isNew: Boolean = false,
    val hasSave: Boolean = false,
    val favorite: Boolean = false,
    /** Support tier shown for the row. */
    val support: LibrarySupport = LibrarySupport.FULL,
    /** Cloud-save status. */
    val cloud: LibraryCloud = LibraryCloud.NONE,
)
