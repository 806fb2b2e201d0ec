package com.garromex.app.companion.ui

import com.garromex.app.companion.Spoilers

/** Tells [Spoilers] that a page was opened. */
suspend fun notePageOpened(current: String) {
    // The page name is forwarded as given, with no filtering of empty or repeated names here.
    Spoilers.pageOpened(current)
}
