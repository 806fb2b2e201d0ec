package com.garromex.app

/**
 * Pumps every body received on the co-op link into [CoopPresence.onReceived].
 */
internal suspend fun collectCoopPresence(link: CoopPresenceChannel, presence: CoopPresence) {
    // collect suspends until the flow ends or the calling coroutine is cancelled; bodies are
    // handled one at a time, in order.
    link.received.collect { body ->
        presence.onReceived(body)
    }
}
