@file:JvmName("CoopManualInviteKt")

package com.garromex.app.companion.coop

/** Port used for direct-IP coop. */
const val COOP_IP_PORT = 47321

/**
 * Splits `host:port` as typed by a person. Accepts hosts with a single colon
 * before the port, and addresses in `[…]:port` brackets. A missing or invalid
 * port gives null: a host without a port is never guessed.
 */
fun parseHostPort(text: String): Pair<String, Int>? {
    val trimmed = text.trim()
    val (host, portText) = when {
        trimmed.startsWith("[") -> {
            // An index of at least 2 needs one character inside the brackets, so "[]:80" gives
            // null.
            val end = trimmed.indexOf("]:").takeIf { it >= 2 } ?: return null
            trimmed.substring(1, end) to trimmed.substring(end + 2)
        }
        // Checked before the single-colon branch, so lastIndexOf never splits an IPv6 address.
        trimmed.count { it == ':' } > 1 ->
            return null // unbracketed IPv6 is ambiguous: refuse, do not guess
        trimmed.contains(':') -> {
            val colon = trimmed.lastIndexOf(':')
            trimmed.substring(0, colon) to trimmed.substring(colon + 1)
        }
        else -> return null
    }
    if (host.isEmpty() || host.any(Char::isWhitespace)) return null
    // Five digits at most keeps toInt from overflowing, and digits only rejects "+80" and "-1".
    if (portText.isEmpty() || portText.length > 5 || portText.any { it !in '0'..'9' }) return null
    val port = portText.toInt()
    // Rejects 0 and 65536..99999.
    if (port !in 1..65535) return null
    return host to port
}
