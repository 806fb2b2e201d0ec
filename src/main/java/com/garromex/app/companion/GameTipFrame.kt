package com.garromex.app.companion

import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.hasData

/**
 * One frame of game state as read by the tip system.
 */
data class GameTipFrame(
    val snapshot: SnapshotView,
    val settledOnField: Boolean,
    val blocked: Boolean,
    val dismissForOverlay: Boolean,
    val cardOnCompanion: Boolean = false,
    /** The moment detectors fed from this frame, if any. */
    val moments: GameTipMoments? = null,
    /** The map screen is open. */
    val mapOpen: Boolean = false,
    val dsTriggers: Boolean = false,
) {
    /** Settled on the field with readable, supported data and not in battle. */
    val onField: Boolean get() = settledOnField && snapshot.hasData && !snapshot.unsupported && !snapshot.inBattle
}
