package com.garromex.app.companion.coop

import kotlin.math.min

/**
 * Reconnect backoff: starts at [start] and doubles on each [next] up to [max]; every returned delay
 * is jittered by up to ±20% using [rnd].
 */
class RoomBackoff(
    val start: Long,
    val max: Long,
    val rnd: () -> Double,
) {
    private var base: Long = start
    fun next(): Long {
        // rnd 0 gives 0.8×base and rnd 1 gives 1.2×base, so base 1000 yields 800..1200.
        val v = (base * ((rnd() * 2 - 1) * 0.2 + 1.0)).toLong()
        base = min(base * 2, max)
        return v
    }
    fun reset() {
        base = start
    }
}
