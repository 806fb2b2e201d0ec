package com.garromex.app.companion.ui

import androidx.compose.ui.focus.FocusRequester

// The header and view selector focus requesters; the flags record which of them are attached.
class LibraryFocus(
    val header: FocusRequester = FocusRequester(),
    val views: FocusRequester = FocusRequester(),
) {
    /**
     * Set these when the requester is attached; up relies on them to avoid focusing an unattached
     * requester.
     */
    var headerAttached = false
    var viewsAttached = false

    // The views requester if attached, else the header if attached, else null.
    val up: FocusRequester?
        get() = (if (viewsAttached) views else null)
            ?: if (headerAttached) header else null
}
