/*
 * Yields retry delays that start near one second and double after each call up to a one-minute
 * base, each with up to 20% random jitter; reset starts over.
 */
package com.garromex.app.companion.coop

import kotlin.random.Random

/** Exponential backoff delays: 1 second, 2, 4 … up to a minute, +/-20% jitter. */
class CoopBackoff(private val random: Random = Random.Default) {
    private var base = START_MS

    fun next(): Long {
        // The factor lies in 0.8..1.2, and the jitter applies after the cap, so a delay can reach
        // about 72 seconds.
        val j = 1 + JITTER * (random.nextDouble() * 2 - 1)
        val d = (base * j).toLong()
        base = minOf(base * 2, CAP_MS)
        return d
    }

    fun reset() {
        base = START_MS
    }

    private companion object {
        const val START_MS = 1_000L
        const val CAP_MS = 60_000L
        const val JITTER = 0.2
    }
}
