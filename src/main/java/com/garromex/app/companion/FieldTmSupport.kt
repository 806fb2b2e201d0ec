package com.garromex.app.companion

import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.TmFns
import com.garromex.app.companion.data.hasData
import com.garromex.app.companion.data.romGameCode
import com.garromex.app.companion.data.runningEmeraldHack
import com.garromex.app.companion.data.tmCandidatesFor
import com.garromex.app.companion.data.tmCodeMatches

/**
 * Picks the [TmFns] candidate set whose code matches the running game, read through [read].
 *
 * The result is cached per code, revision, game, ROM game code and whether an emerald hack is
 * running.
 */
class FieldTmSupport(private val read: (Long, Int) -> ByteArray) {
    /**
     * Holds only one key; a call with a different key replaces it.
     */
    @Volatile private var cached: Pair<String, TmFns?>? = null

    fun get(snapshot: SnapshotView, code: String?, revision: Int): TmFns? {
        if (code == null || !snapshot.hasData) return null
        val hack = runningEmeraldHack != null
        val key = "$code/$revision/${snapshot.game}/$romGameCode/$hack"
        // A cached null is returned too, so a game with no matching candidate is not probed again.
        cached?.let { if (it.first == key) return it.second }
        val candidates = tmCandidatesFor(snapshot.game ?: return null, code, revision, hack)
        val result = runCatching {
            candidates.firstOrNull { tmCodeMatches(it, read) }
        }
        // A throwing read leaves the cache untouched, so the next call probes again.
        if (result.isFailure) return null
        val found = result.getOrNull()
        cached = key to found
        return found
    }
}
