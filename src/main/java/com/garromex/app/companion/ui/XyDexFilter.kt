package com.garromex.app.companion.ui

import com.garromex.app.companion.i18n.tk

/** State filter for dex rows; HELD (party + PC) lets every row through here. */
enum class XyDexFilter(val label: String) {
    ALL(tk("ALL")), CAUGHT(tk("CAUGHT")), SEEN_ONLY(tk("SEEN ONLY")),
    NOT_SEEN(tk("NOT SEEN")), HELD(tk("PARTY + PC")),
    ;
    fun shows(r: XyDexRow): Boolean = when (this) {
        ALL -> true
        CAUGHT -> r.caught
        // Caught rows are excluded, so no row ever matches both SEEN_ONLY and CAUGHT.
        SEEN_ONLY -> r.seen && !r.caught
        NOT_SEEN -> !r.seen
        HELD -> true
    }
}
