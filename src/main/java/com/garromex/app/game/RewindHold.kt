package com.garromex.app.game

/**
 * Tracks which sources hold rewind down. Rewind stays active while at least
 * one source that was allowed to start it is still down.
 */
class RewindHold {
    enum class Source { HARDWARE, TOUCH }
    enum class Change { UNCHANGED, STARTED, STOPPED, DENIED }
    /** Read without taking the lock. */
    @Volatile
    var active = false
        private set

    private val lock = Object()
    private val pressed = mutableSetOf<Source>()
    private val owners = mutableSetOf<Source>()

    fun update(source: Source, down: Boolean, allowed: Boolean = true): Change = synchronized(lock) {
        if (down) {
            // A repeated down from the same source is ignored, even with a different allowed
            // value.
            if (!pressed.add(source)) return Change.UNCHANGED
            // A denied source stays pressed, so it cannot own rewind until it is released and
            // pressed again.
            if (!allowed) return Change.DENIED
            owners.add(source)
            publish()
        } else {
            pressed.remove(source)
            owners.remove(source)
            publish()
        }
    }

    /** Drops every owner but keeps the pressed sources, so they must be released before they can own rewind again. */
    fun revoke(): Change = synchronized(lock) {
        owners.clear()
        publish()
    }

    /** Forgets both the pressed sources and the owners. */
    fun clear(): Change = synchronized(lock) {
        pressed.clear()
        owners.clear()
        publish()
    }

    private fun publish(): Change {
        val next = owners.isNotEmpty()
        // Only transitions are reported. active is written only under the lock.
        if (next == active) return Change.UNCHANGED
        active = next
        return if (next) Change.STARTED else Change.STOPPED
    }
}
