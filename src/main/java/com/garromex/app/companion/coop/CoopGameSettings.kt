/*
 * Bundles the game-side callbacks that co-op settings consult, and derives from the battle-refusal
 * callback whether a save or the relay may change.
 */
package com.garromex.app.companion.coop

/**
 * Game-side hooks the co-op settings use while a game runs.
 */
class CoopGameSettings(
    internal val startup: CoopGameStartup,
    internal val ownSave: () -> CoopSaveId,
    internal val refuseBattle: () -> Boolean,
    internal val pauseBattles: () -> Boolean,
    internal val resumeBattles: () -> Unit,
    internal val detach: () -> Unit,
) {
    internal var removingCurrent = false

    /**
     * A save other than the running one can always be removed; the running one only while
     * refuseBattle returns false.
     */
    internal fun canRemove(save: CoopSaveId): Boolean = ownSave() != save || !refuseBattle()
    internal fun canChangeRelay(): Boolean = !refuseBattle()
}
