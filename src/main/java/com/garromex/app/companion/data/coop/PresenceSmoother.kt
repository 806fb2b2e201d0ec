package com.garromex.app.companion.data.coop

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Time-delay interpolator for partner presence. Renders the partner a little
 * behind the estimated sender clock, interpolating linearly between the two
 * buffered samples that bracket that render time. Large jumps and map changes
 * snap instead of interpolating.
 *
 * All time math is wrap-safe (see [diff]); [MASK] keeps render times within
 * 32 bits.
 */
class PresenceSmoother(
    /** Render-time lag behind now. */
    val delayMs: Long = 150L,
    /** Samples older than this count as stale: no placement is produced. */
    val staleMs: Long = 3000L,
) {
    fun push(u: PresenceUpdate, arrivedMs: Long) {
        // A gap longer than staleMs since the last arrival drops all history, so the new sample
        // starts fresh instead of being interpolated across the gap.
        buf.lastOrNull()?.let { if (arrivedMs - it.arrivedMs > staleMs) reset() }

        // Minimum-latency tracking over a wrapping window.
        offsets[offsetNext] = (arrivedMs - u.timeMs).toInt()
        offsetNext = (offsetNext + 1) % OFFSETS
        if (offsetCount < OFFSETS) offsetCount++

        val last = buf.lastOrNull()
        // The offset is already recorded, so a late or repeated sample still feeds the latency
        // estimate; only buf stays strictly increasing in timeMs, which the bracket search and a
        // positive span rely on.
        if (last != null && diff(u.timeMs, last.u.timeMs) <= 0) return // duplicate / out of order
        buf.add(Entry(u, arrivedMs))
        if (buf.size > RING) buf.removeAt(0)
    }

    fun at(nowMs: Long, localGroup: Int, localNum: Int): PartnerPlacement? {
        val last = buf.lastOrNull() ?: return null
        if (nowMs - last.arrivedMs > staleMs) return null // feed stopped → no placement

        // Render at a time lagging the estimated sender clock by `delay`.
        var rtm = (nowMs - minOffset() - delayMs) and MASK
        if (hasLastT) {
            // Never step backwards, and advance at most twice the wall-clock
            // time elapsed since the previous call.
            val dt = max(0L, nowMs - lastNow)
            // Truncating to Int makes the difference wrap-aware: a = 5, b = 0xFFFFFFFF gives 6.
            val dRt = diff(rtm, lastT)
            // Catches up at no more than double speed: with dt = 16 and dRt = 100, the render time
            // advances 32.
            rtm = if (dRt > 0) (lastT + min(2 * dt, dRt.toLong())) and MASK
            else lastT
        }
        // Never render past the newest sample, so there is no extrapolation.
        if (diff(rtm, last.u.timeMs) > 0) rtm = last.u.timeMs and MASK
        lastT = rtm
        lastNow = nowMs
        hasLastT = true

        // First sample at or after the render time, or -1 if none.
        val bi = buf.indexOfFirst { diff(it.u.timeMs, rtm) >= 0 }

        var before: PresenceUpdate
        var cx: Int
        var cy: Int
        var stepDx: Int
        var stepDy: Int
        when {
            bi < 0 -> {
                // Past every buffered sample: hold the newest, still.
                before = last.u; cx = before.fineX; cy = before.fineY; stepDx = 0; stepDy = 0
            }
            bi == 0 -> {
                // Not past the oldest sample: hold it, still.
                before = buf[0].u; cx = before.fineX; cy = before.fineY; stepDx = 0; stepDy = 0
            }
            else -> {
                before = buf[bi - 1].u
                val after = buf[bi].u
                if (snaps(before, after)) {
                    // Hard move: hold the older sample until the newer one is reached.
                    if (diff(after.timeMs, rtm) == 0) before = after
                    cx = before.fineX; cy = before.fineY; stepDx = 0; stepDy = 0
                } else {
                    val span = diff(after.timeMs, before.timeMs).toLong()
                    val off = diff(rtm, before.timeMs).toLong()
                    stepDx = after.fineX - before.fineX
                    stepDy = after.fineY - before.fineY
                    // With x from 0 to 16, span 100 and off 25, cx is 4.
                    cx = before.fineX + (stepDx * off / span).toInt()
                    cy = before.fineY + (stepDy * off / span).toInt()
                    // Mode, facing, step and map come from the newer sample.
                    before = after
                }
            }
        }

        // Drop samples older than the interval in use.
        val drop = if (bi < 0) buf.size - 1 else max(0, bi - 1)
        if (drop > 0) buf.subList(0, drop).clear()

        // The trim above still runs when no placement is returned.
        if (!before.valid || before.mapGroup != localGroup || before.mapNum != localNum) return null

        val contact = firstHalf(stepDx, stepDy, cx, cy)
        val baseFrame = PartnerFrames.index(before.mode, before.facing, contact, before.step and 1)
        val flipX = before.facing == 4
        val blob = PartnerFrames.blob(before.mode, before.facing)
        // Surfing partners bob up and down over time.
        val bob = if (before.mode == PresenceMode.SURF) BOB[(nowMs / BOB_MS).mod(BOB.size.toLong()).toInt()] else 0
        return PartnerPlacement(
            cx, cy, baseFrame, flipX, blob, bob, before.female, before.lookId
        )
    }

    // Minimum offset (= min latency over the recent window) — oldest-first order
    // is irrelevant to a plain min.
    private fun minOffset(): Int {
        var m = offsets[0]
        for (i in 1 until offsetCount) if (offsets[i] < m) m = offsets[i]
        return m
    }

    private fun snaps(a: PresenceUpdate, b: PresenceUpdate): Boolean {
        if (a.valid != b.valid || a.mapGroup != b.mapGroup || a.mapNum != b.mapNum) return true
        val dx = abs(b.fineX - a.fineX)
        val dy = abs(b.fineY - a.fineY)
        return maxOf(dx, dy) > MAX_LERP_PX
    }

    fun reset() {
        buf.clear()
        offsetCount = 0
        offsetNext = 0
        hasLastT = false
    }

    /**
     * Whether the position lies in the first half of a 16px step, judged in
     * the direction of motion. No motion yields false.
     */
    private fun firstHalf(dx: Int, dy: Int, cx: Int, cy: Int): Boolean {
        return when {
            // A remainder of 0 lies on a step boundary and counts as neither half when moving
            // right.
            dx > 0 -> cx % 16 in 1..8
            dx < 0 -> cx % 16 in 8..15
            dy > 0 -> cy % 16 in 1..8
            dy < 0 -> cy % 16 in 8..15
            else -> false
        }
    }

    private class Entry(val u: PresenceUpdate, val arrivedMs: Long)

    private val buf = ArrayList<Entry>(RING + 1)
    private val offsets = IntArray(OFFSETS)
    private var offsetCount = 0
    private var offsetNext = 0
    private var lastT = 0L
    private var lastNow = 0L
    private var hasLastT = false

    private companion object {
        /** Largest jump in pixels that is interpolated rather than snapped. */
        const val MAX_LERP_PX = 48
        /** Cap on buffered samples. */
        const val RING = 64
        const val OFFSETS = 64
        const val MASK = 0xffff_ffffL

        /** Signed wrap-aware difference a − b. */
        fun diff(a: Long, b: Long) = (a - b).toInt()

        /** Vertical bob offsets cycled while surfing. */
        val BOB = intArrayOf(0, 1, 2, 1)
        /** Duration of each bob frame. */
        const val BOB_MS = 266L
        /** Facing code for east. */
        const val EAST = 4
    }
}
