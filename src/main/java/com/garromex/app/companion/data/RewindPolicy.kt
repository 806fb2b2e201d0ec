package com.garromex.app.companion.data

/**
 * Slot-count policy for the diary Rewind control.
 */
object RewindPolicy {
    /** Slots for this arm: 600 live Rewind slots when enabled and supported, else none. */
    fun capacity(enabled: Boolean, supported: Boolean = true): Int =
        if (enabled && supported) 600 else 0
}
