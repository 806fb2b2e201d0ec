package com.garromex.app.companion.ui

/**
 * Formats timestamps for display.
 *
 * An implementation is installed in [current]; [get] returns it and fails if none is set.
 */
fun interface DeviceDates {
    fun shortDateTime(epochMillis: Long): String

    /** The time part only: everything after the last space of [shortDateTime]. */
    fun shortTime(epochMillis: Long): String = shortDateTime(epochMillis).substringAfterLast(' ')

    companion object {
        // Volatile so a value set on one thread is seen by get() on others.
        @Volatile
        var current: DeviceDates? = null

        // Throws IllegalStateException while current is null.
        fun get(): DeviceDates = current ?: error("DeviceDates.current isn't set")
    }
}
