/*
 * Builds and reads co-op invite links: link prefixes a valid ticket with scheme and path, and
 * parse takes that link or a bare ticket and returns the ticket only if it matches the pattern.
 */
package com.garromex.app.companion.coop

import kotlin.text.Regex

object CoopInvite {

    const val SCHEME_PREFIX = "garromex://coop/"
    private const val SCHEME = "garromex://"
    private const val PATH = "coop/"

    private const val MAX_INPUT = 4096

    private val TICKET = Regex("^pdco[a-z2-7]{56,205}$")

    fun isTicket(s: String): Boolean = TICKET.matches(s)

    fun link(ticket: String): String {
        require(isTicket(ticket)) { "not a co-op ticket" }
        return "$SCHEME$PATH$ticket"
    }

    fun parse(text: String): String? {
        if (text.length > MAX_INPUT) return null
        var s = text.trim()
        if (s.regionMatches(0, SCHEME, 0, SCHEME.length, ignoreCase = true)) {
            if (!s.startsWith(PATH, startIndex = SCHEME.length)) return null
            s = s.substring(SCHEME.length + PATH.length)
        }
        return s.takeIf { isTicket(it) }
    }
}
