package com.garromex.app

import kotlin.collections.ArrayDeque

/**
 * Audio trouble detection (pure logic).
 *
 * Each failure is recorded with its timestamp. Timestamps older than
 * [windowNanos] relative to the newest one age out of the window; once the
 * window holds [max] or more failures, [record] reports trouble.
 */
class AudioTroubleWatch(
    private val max: Int = 4,
    private val windowNanos: Long = 10_000_000_000L
) {
    private val times = ArrayDeque<Long>()

    fun record(now: Long): Boolean {
        times.addLast(now)
        // Never empties, because the entry just added has age zero. A failure exactly windowNanos
        // old still counts.
        while (now - times.first() > windowNanos) times.removeFirst()
        return times.size >= max
    }
}
