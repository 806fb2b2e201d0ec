package com.garromex.app.companion

import com.garromex.app.Prefs
import kotlin.time.TimeSource

/**
 * Accumulates play time and writes it to [Prefs.playMillis]. The
 * uptime source is injectable.
 */
class PlayClock(private val prefs: Prefs, private val now: () -> Long = { origin.elapsedNow().inWholeMilliseconds }) {

    private var pending = 0L
    // -1 means no mark yet, so the first tick after construction or flush only sets the mark and
    // credits nothing.
    private var last = -1L

    /** One poll tick. [playing] says the emulator ran during the elapsed slice. */
    fun tick(playing: Boolean) {
        val now = now()
        // Paused slices still move the mark below, so they are skipped. A clock step back credits
        // 0, and a long stall credits at most 60 s.
        if (last >= 0 && playing) pending += (now - last).coerceIn(0L, MAX_STEP)
        last = now
        if (pending >= FLUSH_AT) write()
    }

    /** Writes what is pending. The next tick starts fresh so the gap never counts. */
    fun flush() {
        // Writes even below FLUSH_AT, so nothing pending is lost.
        write()
        last = -1L
    }

    private fun write() {
        if (pending > 0) prefs.playMillis = prefs.playMillis + pending
        pending = 0L
    }

    private companion object {
        /** Enough accrued play to write to prefs. */
        const val FLUSH_AT = 30_000L

        /** A single tick can credit at most this much. */
        const val MAX_STEP = 60_000L

        /** Monotonic mark the default clock measures from. */
        val origin = TimeSource.Monotonic.markNow()
    }
}
