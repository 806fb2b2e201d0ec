package com.garromex.app.companion.coop

/**
 * Which of two open connections for one peer should remain: the existing one or the one that has
 * just arrived. Returns true to keep the new connection.
 *
 * The rules:
 *  - If the old connection is dead, or at least [windowMs] old, the new one is kept.
 *  - Otherwise, if exactly one of the two is direct, the direct one is kept.
 *  - Otherwise the tie is broken by initiator key: the connection whose initiator key sorts lower
 *    is kept, so both ends reach the same verdict for the same two connections.
 */
fun keepsNewConnection(
    oldDead: Boolean,
    oldAgeMs: Long,
    windowMs: Long,
    oldDirect: Boolean,
    newDirect: Boolean,
    oldInitiatorKey: String,
    newInitiatorKey: String,
): Boolean = when {
    // With windowMs 3000, an old connection aged exactly 3000 ms is replaced even if it is direct.
    oldDead || oldAgeMs >= windowMs -> true
    // In the tie-break, equal initiator keys keep the new connection.
    oldDirect != newDirect -> newDirect
    else -> oldInitiatorKey >= newInitiatorKey
}
