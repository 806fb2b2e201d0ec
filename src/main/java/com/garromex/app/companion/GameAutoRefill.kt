package com.garromex.app.companion

import com.garromex.app.Prefs
import com.garromex.app.companion.data.GameCalls
import com.garromex.app.companion.data.ItemUseOutcome
import com.garromex.app.companion.data.ItemUseResult
import com.garromex.app.companion.data.Logs
import com.garromex.app.companion.data.RepelRefill
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.game.GameSession

/** Repel refill: while the player walks and the repel counter runs low, uses another repel from the bag
 *  and reports the used item when it worked. */
internal class GameAutoRefill(private val prefs: Prefs, private val session: GameSession) {
    private val lock = Any()
    /**
     * Bumped by set(false) and reset(), so a refill requested earlier is dropped when it runs or
     * finishes.
     */
    private var generation = 0
    /**
     * Allows only one refill in flight; cleared by finish() for the same generation, whatever the
     * outcome.
     */
    private var pending = false
    private var enabled = prefs.repelRefill
    private var previousSteps = 0
    private var activeKind: Int? = null

    fun refresh() {
        enabled = prefs.repelRefill
        if (!enabled) reset()
    }

    fun set(on: Boolean) {
        prefs.repelRefill = on
        synchronized(lock) {
            enabled = on
            if (!on) {
                // Only the in-flight request is dropped here; the step and kind tracking stay,
                // unlike reset().
                generation++
                pending = false
            }
        }
    }

    fun observe(
        snapshot: SnapshotView,
        steps: Int,
        prepare: (Pair<Int, Int>) -> ((GameCalls, Boolean) -> ItemUseOutcome)?,
        used: (Int) -> Unit,
    ) {
        if (!snapshot.connected) return
        val request = synchronized(lock) {
            // Remember which repel kind became active when the counter started from 0; forget it once
            // the counter is back at 0.
            if (steps == 0) activeKind = null
            else if (previousSteps == 0) activeKind = RepelRefill.kindOf(REPEL_KINDS, steps)
            previousSteps = steps
            // These returns leave observe() entirely, but only after the counter tracking above is
            // updated.
            if (!enabled || pending || snapshot.inBattle) return
            // Only refill during the last 20 steps of the active repel.
            if (steps < 1 || steps >= 21) return
            val has = { id: Int -> snapshot.items.any { it.itemId == id && it.quantity > 0 } }
            val pick = RepelRefill.pick(REPEL_KINDS, has, activeKind) ?: return
            pending = true
            generation to pick
        }
        // A throwing prepare is logged and treated like a null result, so pending is cleared and a
        // later snapshot can try again.
        val apply = runCatching { prepare(request.second) }
            .onFailure { Logs.w("repel refill preparation failed", it) }
            .getOrNull()
        if (apply == null) {
            finish(request.first, request.second.first, null)
            return
        }
        session.requestField(inBattle = false) { calls, active ->
            // Skip if the refill was disabled or reset since the request was made.
            val current = synchronized(lock) { enabled && request.first == generation }
            if (!current) return@requestField
            val outcome = runCatching { apply(calls, active) }
                .onFailure { Logs.w("repel refill failed", it) }
                .getOrNull()
            if (finish(request.first, request.second.first, outcome)) used(request.second.first)
        }
    }

    private fun finish(request: Int, item: Int, outcome: ItemUseOutcome?): Boolean =
        synchronized(lock) {
            if (request != generation) return false
            pending = false
            // On a failed or missing outcome the kind is left as it was, so the next pick uses the
            // same preference.
            if (outcome?.result != ItemUseResult.USED) return false
            activeKind = item
            true
        }

    fun reset() {
        synchronized(lock) {
            generation++
            pending = false
            previousSteps = 0
            activeKind = null
        }
    }
}
