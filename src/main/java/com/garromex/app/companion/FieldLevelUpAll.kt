package com.garromex.app.companion

import com.garromex.app.companion.data.FieldItemSupport
import com.garromex.app.companion.data.LevelUpOffer
import com.garromex.app.companion.data.LevelUpResult
import com.garromex.app.companion.data.LevelUpRules
import com.garromex.app.companion.data.Logs
import com.garromex.app.companion.data.NativeConfig
import com.garromex.app.companion.data.PlannedRaise
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.applyLevelUps
import com.garromex.app.companion.data.buildLevelUpOffer
import com.garromex.app.companion.data.getActiveNativeConfig
import com.garromex.app.companion.data.levelUpFieldFree
import com.garromex.app.companion.data.readRoster
import com.garromex.app.game.GameSession
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Build and apply the whole-team level-up offer over the field session. It owns the
 * level-up scope on which offers are built.
 */
class FieldLevelUpAll(
    private val support: () -> FieldItemSupport?,
    private val session: () -> GameSession?,
    private val snapshot: () -> SnapshotView,
    private val onField: () -> Boolean,
    private val deliver: ((() -> Unit) -> Unit),
    private val onApplied: () -> Unit = {},
    private val config: () -> NativeConfig? = { getActiveNativeConfig() },
    computeDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    // SupervisorJob keeps one failed offer build from cancelling the scope, so later offers still
    // launch.
    private val scope = CoroutineScope(SupervisorJob() + computeDispatcher)

    /** True iff the level-up table and item support are both present. */
    fun supported(): Boolean = config()?.levelUpAll != null && support() != null

    /**
     * Build the whole-team offer over the field session. [done] receives null when the
     * player isn't on the field, the field isn't free for a level-up, or reading fails.
     */
    fun offer(done: (LevelUpOffer?) -> Unit) {
        val cfg = config()
        val tables = cfg?.levelUpAll
        val fns = support()
        val s = session()
        if (cfg == null || tables == null || fns == null || s == null || !onField()) {
            deliver { done(null) }
            return
        }
        val snap = snapshot()
        // Progress is read before the field request so the offer is priced against the save state
        // the request began from.
        val saveProgress = snap.progress
        // Only read the roster when the field is free for a level-up.
        s.requestField(snap.inBattle, 0) { calls, flag ->
            val roster = try {
                // A throw while checking or reading the roster becomes a null offer, the same as a
                // busy field.
                if (levelUpFieldFree(fns.fns, flag, calls)) readRoster(cfg, tables, calls) else null
            } catch (e: Throwable) {
                null
            }
            if (roster == null) deliver { done(null) }
            else scope.launch {
                val offer = try {
                    buildLevelUpOffer(roster, cfg, tables, saveProgress)
                } catch (e: Throwable) {
                    // Degrade to no offer instead of crashing on odd field data.
                    Logs.i("level up offer failed: $e")
                    null
                }
                deliver { done(offer) }
            }
        }
    }

    /**
     * Apply a confirmed plan over the field session, after the field recheck; [done]
     * receives the outcome.
     */
    fun apply(planned: List<PlannedRaise>, rules: LevelUpRules, done: (LevelUpResult) -> Unit) {
        val cfg = config()
        val dex = cfg?.pokedex?.flags
        val fns = support()
        val s = session()
        // apply needs the pokedex flags but not the level-up table, and skips the onField check;
        // the field recheck below decides instead.
        if (cfg == null || dex == null || fns == null || s == null) {
            deliver { done(LevelUpResult.FAILED) }
            return
        }
        // Re-check the field before writing.
        s.requestField(snapshot().inBattle, 0) { calls, flag ->
            val result = try {
                // NOT_NOW without writing when the field isn't free.
                if (!levelUpFieldFree(fns.fns, flag, calls)) LevelUpResult.NOT_NOW
                else applyLevelUps(planned, rules, cfg, dex, calls)
            } catch (e: Throwable) {
                // Any failure is reported as FAILED.
                Logs.i("level up failed: $e")
                LevelUpResult.FAILED
            }
            // Logged for every outcome, including NOT_NOW and FAILED.
            Logs.i("level up all: $result, ${planned.size} Pokémon")
            // onApplied runs directly on the session callback and before done is delivered.
            if (result == LevelUpResult.DONE) onApplied()
            deliver { done(result) }
        }
    }

    // After this, a launch in offer() never runs its block, so done is not called once the roster
    // has been read.
    fun close() = scope.cancel()
}
