package com.garromex.app

import com.garromex.app.companion.coop.CoopEndpointSession

/**
 * Messages reach the lock one at a time, in arrival order.
 */
internal suspend fun forwardCoopMessages(session: CoopEndpointSession, lock: CoopLock) {
    // A SharedFlow never completes; this runs until cancelled.
    session.link.messages.collect { lock.onMessage(it) }
}
