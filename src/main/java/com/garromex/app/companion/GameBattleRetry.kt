package com.garromex.app.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.garromex.app.Prefs
import com.garromex.app.companion.data.Logs
import com.garromex.app.companion.data.SnapshotView

/** Current-attempt trainer-battle retry state: one capture per battle, one prompt on first defeat,
 *  and explicit keep/clear when leaving or reloading. */
internal class GameBattleRetry(private val prefs: Prefs) {
    private val lock = Any()
    private var generation = 0
    private var enabled = prefs.battleRetry

    /** True while the player is asked whether to retry: set when a captured battle ended after the
     *  party was defeated; cleared by answering or when a new battle is seen. */
    var asking by mutableStateOf(false)
        private set
    /** Whether the state at the start of this trainer battle was captured. */
    private var captured = false
    /** Set once every party member was seen fainted (or an egg) during this battle. */
    private var lost = false
    private var attempted = false
    /** When set, the next reset() is skipped once. */
    private var keep = false

    fun refresh() {
        enabled = prefs.battleRetry
        if (!enabled) reset()
    }

    fun set(on: Boolean) = synchronized(lock) {
        prefs.battleRetry = on
        // Battle state is cleared only when the setting actually changes.
        if (enabled != on) resetBattle()
        enabled = on
    }

    /** Called for each snapshot. Captures the game state once at the start of a trainer battle via
     *  [capture] and asks for a retry when that battle was lost. */
    fun observe(snapshot: SnapshotView, allowed: Boolean, capture: () -> Boolean) {
        if (!snapshot.connected) return
        val generation = synchronized(lock) {
            // Returning from inside synchronized leaves observe(); the Unit from resetBattle() is
            // the result.
            if (!enabled || !allowed || snapshot.blocked != null) return resetBattle()
            if (!snapshot.inBattle) {
                // The prompt is raised only after leaving a battle whose start was captured and
                // which was lost.
                if (captured && lost) asking = true
                return clearCapture()
            }
            asking = false
            // An empty party never counts as lost.
            if (snapshot.party.isNotEmpty() && snapshot.party.all { it.isEgg || it.hp <= 0 }) lost = true

            // Capture only once per trainer battle.
            if (attempted || snapshot.isTrainerBattle != true) return
            // Set before capturing, so a failed capture is not tried again in the same battle.
            attempted = true
            // capture() runs outside the lock; this number tells whether the battle was cleared
            // meanwhile.
            ++this.generation
        }
        // A throwing capture counts as not captured, so no retry prompt follows a loss.
        val armed = runCatching(capture)
            .onFailure { Logs.w("battle retry capture failed", it) }
            .getOrDefault(false)
        synchronized(lock) {
            // Ignore the result if the battle state was cleared meanwhile.
            if (this.generation == generation) captured = armed
        }
    }

    /** True only if the prompt is showing and the player chose to retry. Either answer clears the
     *  prompt. */
    fun answer(retry: Boolean): Boolean = synchronized(lock) {
        (asking && retry).also { asking = false }
    }

    /** Clears the current battle state, unless keepNext() asked to keep it once. */
    fun reset() = synchronized(lock) { if (keep) keep = false else resetBattle() }

    fun keepNext() = synchronized(lock) { keep = true }

    fun cancelKeep() = synchronized(lock) { keep = false }

    private fun resetBattle() {
        keep = false
        // Unlike leaving a battle, a reset also drops a pending prompt.
        asking = false
        clearCapture()
    }

    private fun clearCapture() {
        // Invalidates any capture still running from observe().
        generation++
        attempted = false
        captured = false
        lost = false
    }
}
