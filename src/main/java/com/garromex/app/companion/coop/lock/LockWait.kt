package com.garromex.app.companion.coop.lock

/**
 * What a locked side waits for next: a story event ([AtStory]) or the
 * partner.
 */
sealed interface LockWait {
    /**
     * eventId names the story event that the locked side waits for.
     */
    data class AtStory(val eventId: Int) : LockWait
    data object Partner : LockWait
}
