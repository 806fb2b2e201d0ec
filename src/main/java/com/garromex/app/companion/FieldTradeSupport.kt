package com.garromex.app.companion

import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.TradeEvoFns
import com.garromex.app.companion.data.emeraldLegacy
import com.garromex.app.companion.data.hasData
import com.garromex.app.companion.data.romGameCode
import com.garromex.app.companion.data.runningEmeraldHack
import com.garromex.app.companion.data.runningFireRedHack
import com.garromex.app.companion.data.tradeEvoCodeMatches
import com.garromex.app.companion.data.tradeEvoFor

/**
 * Resolves [TradeEvoFns] for the running game, confirming the candidate against live memory
 * through [read]. A confirmed (or rejected) result is cached per game code, revision, game and ROM
 * game code; a check that throws is not cached.
 */
internal class FieldTradeSupport(private val read: (Long, Int) -> ByteArray) {
  /**
   * This holds one entry, so any tag change replaces it.
   */
  @Volatile private var cached: Pair<String, TradeEvoFns?>? = null

  /** the trade-evo candidate for [code] in [snapshot], confirmed against live memory, or null. */
  fun get(snapshot: SnapshotView, code: String?, revision: Int): TradeEvoFns? {
    if (code == null || !snapshot.hasData) return null
    val music = runningFireRedHack != null || runningEmeraldHack != null || emeraldLegacy ||
      romGameCode == "EMERALD_KAIZO"
    val fns = tradeEvoFor(snapshot.game ?: return null, code, revision, music) ?: return null
    val tag = "$code/$revision/${snapshot.game}/$romGameCode"
    // This is checked only after tradeEvoFor succeeds, so a game with no candidate never touches
    // the cache or memory.
    cached?.let { if (it.first == tag) return it.second }
    // If the check throws, null is returned without caching, so the next call retries; a clean
    // mismatch is cached as null.
    val ok = runCatching { if (tradeEvoCodeMatches(fns, read)) fns else null }.getOrElse { return null }
    cached = tag to ok
    return ok
  }
}
