package com.garromex.app.companion

import com.garromex.app.companion.data.GEN4_REPEL_KINDS
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.isDsGame

/** Repel kinds used for GBA games. */
private val GBA_REPEL_KINDS = listOf(86 to 100, 83 to 200, 84 to 250)

/** Repel kinds used for SoulGold. */
private val SOULGOLD_REPEL_KINDS = listOf(114 to 100, 115 to 200, 116 to 250)

/** The repel kinds for the running game: DS games use the shared Gen 4 set, SoulGold its
 *  own set, everything else the GBA set. */
val REPEL_KINDS: List<Pair<Int, Int>> get() = when {
    // The DS check comes first, so a DS game never gets the SoulGold set; recomputed on every
    // read, following activeGame.
    isDsGame(activeGame) -> GEN4_REPEL_KINDS
    activeGame == GameKind.SOULGOLD -> SOULGOLD_REPEL_KINDS
    else -> GBA_REPEL_KINDS
}
