package com.garromex.app.companion.coop

/** The relay address the user set, checked the way [RelayCoopTransport] takes it. */
object CoopRelay {
    /** A typed address as a bare origin (https:// when no scheme is given), or null when it is none. */
    fun normalize(text: String): String? {
        val trimmed = text.trim().trimEnd('/')
        if (trimmed.isEmpty()) return null
        val url = if ("://" in trimmed) trimmed else "https://$trimmed"
        return url.takeIf { RelayCoopTransport.RELAY_URL.matches(it) }
    }

    /** The user's relay when it is a valid one, else the built-in [default]; null when neither is set. */
    fun effective(override: String?, default: String): String? =
        override?.let(::normalize) ?: normalize(default)
}
