package com.garromex.app.companion

import com.garromex.app.companion.data.FlashFns
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.flashBadgeRule
import com.garromex.app.companion.data.flashCandidatesFor
import com.garromex.app.companion.data.flashCodeMatches
import com.garromex.app.companion.data.fireRedHackAshGray
import com.garromex.app.companion.data.fireRedHackRocketEdition
import com.garromex.app.companion.data.hasData
import com.garromex.app.companion.data.romGameCode
import com.garromex.app.companion.data.runningEmeraldHack
import com.garromex.app.companion.data.runningFireRedHack

/**
 * Finds the Flash metadata that fits the running game, cached per game code, revision, game and ROM.
 */
internal class FieldFlashSupport(private val read: (Long, Int) -> ByteArray) {
    /**
     * Only the last key and its result are kept, so switching games replaces the entry.
     */
    private var cached: Pair<String, FlashFns?>? = null

    fun get(s: SnapshotView, code: String?, revision: Int): FlashFns? {
        // These early exits neither read nor change the cache.
        if (code == null || !s.hasData || s.party.isEmpty()) return null
        // Not offered on these two FireRed hacks.
        if (runningFireRedHack == fireRedHackRocketEdition ||
            runningFireRedHack == fireRedHackAshGray) return null
        val hacked = runningEmeraldHack != null
        // Whether an Emerald hack runs is part of the key because the candidate list depends on
        // it.
        val key = "$code/$revision/${s.game}/$romGameCode/$hacked"
        // A cached null is returned as well, so a game with no matching candidate is not searched
        // again.
        cached?.let { (c, fns) -> if (c == key) return fns }
        val candidates = flashCandidatesFor(s.game, code, revision, hacked)
        // A failed read is not cached, so the next call tries again.
        val fns = runCatching {
            // The first candidate whose code matches wins, so candidate order decides ties. The
            // badge rule is read only for that one.
            candidates
                .firstOrNull { flashCodeMatches(it, read) }
                ?.let { flashBadgeRule(it, read) }
        }.getOrElse { return null }
        cached = key to fns
        return fns
    }
}
