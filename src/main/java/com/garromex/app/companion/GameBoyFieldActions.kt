package com.garromex.app.companion

import com.garromex.app.companion.data.FlyResult
import com.garromex.app.companion.data.FlyTargets
import com.garromex.app.companion.data.GameCalls
import com.garromex.app.companion.data.GbField
import com.garromex.app.companion.data.ItemUseOutcome
import com.garromex.app.companion.data.ItemUseResult
import com.garromex.app.companion.data.Logs
import com.garromex.app.companion.data.TradeEvoResult
import com.garromex.app.game.GameSession

import kotlinx.atomicfu.atomic

/**
 * Overworld actions on the mounted Game Boy field: Fly, the item PC, trade evolutions and the
 * wild-encounter hold. Results are handed back through [deliver], and dropped once the actions
 * were cancelled or closed.
 */
class GameBoyFieldActions(
    private val session: GameSession,
    private val support: () -> GbField?,
    private val inBattle: () -> Boolean,
    private val deliver: (() -> Unit) -> Unit,
    private val handedOver: () -> Unit,
) {
    /**
     * Bumped by [cancel]; callbacks compare it with the value from their request and drop stale
     * results.
     */
    private val generation = atomic(0)
    private val closed = atomic(false)

    private class Pending(val field: GbField, val calls: GameCalls)

    /** The field support of the mounted game, null when there is none or after [close]. */
    val field: GbField? get() = if (closed.value) null else support()
    /**
     * False after [close], whatever the field support says.
     */
    val available: Boolean get() = this.field != null

    /** The field whose encounter hold was last reconciled. */
    private var encounterField: GbField? = null
    /** Whether wild encounters are held on [encounterField], null = not reconciled yet. */
    private var encountersHeld: Boolean? = null

    /**
     * Holds wild encounters when [off] is set; otherwise releases a hold that may still be in
     * place, only while the player is [onField].
     */
    fun keepEncounters(calls: GameCalls, off: Boolean, onField: Boolean = true) {
        val field = field
        // A different field, or none, makes the hold state unknown, so the new field is reconciled
        // from scratch.
        if (field !== encounterField) {
            encounterField = field
            encountersHeld = null
        }
        field ?: return
        try {
            when {
                off -> {
                    // The hold is applied on every call while [off] is set.
                    field.holdWild(calls)
                    encountersHeld = true
                }
                // A release is tried only while a hold may exist and the player is on the field. A
                // failed release leaves the state unknown, so the next call tries again.
                encountersHeld != false && onField && field.releaseWild(calls) -> encountersHeld = false
            }
        } catch (e: Throwable) {
            Logs.w("Game Boy wild encounters failed", e)
        }
    }

    /**
     * Checked again on delivery, because [deliver] may run after a cancel or close.
     */
    private fun send(act: Int, result: () -> Unit) = deliver {
        if (!closed.value && act == generation.value) result()
    }

    /** Reads the Fly destinations; FAILED when there is no field or it cannot be read. */
    fun targets(done: (FlyTargets) -> Unit) {
        val act = generation.value
        val battle = inBattle()
        session.requestField(battle) { calls, busy ->
            if (closed.value || act != generation.value) return@requestField
            val targets = field?.run {
                // Busy reads as IN_BATTLE only if a battle was underway when the request was made.
                if (busy) FlyTargets(if (battle) FlyResult.IN_BATTLE else FlyResult.NOT_NOW) else try {
                    flyTargets(calls)
                } catch (e: Throwable) {
                    FlyTargets(FlyResult.FAILED)
                }
            } ?: FlyTargets(FlyResult.FAILED)
            send(act) { done(targets) }
        }
    }

    /** Opens the item PC from the overworld. */
    fun openPc(done: (ItemUseOutcome) -> Unit) {
        val battle = inBattle()
        val busy = ItemUseOutcome(if (battle) ItemUseResult.IN_BATTLE else ItemUseResult.NOT_NOW)
        action(battle,
            failed = ItemUseOutcome(ItemUseResult.FAILED),
            busy = busy,
            done = done,
            start = { field, calls -> ItemUseOutcome(field.openPc(calls)) },
            startOk = { it.result == ItemUseResult.USED },
            verdict = { took -> if (took) ItemUseOutcome(ItemUseResult.USED) else busy })
    }

    /** Flies to [mapsec] out of [targets]. */
    fun fly(mapsec: Int, targets: FlyTargets, done: (FlyResult) -> Unit) {
        val battle = inBattle()
        action(battle,
            failed = FlyResult.FAILED,
            busy = FlyResult.IN_BATTLE.takeIf { battle } ?: FlyResult.NOT_NOW,
            done = done,
            start = { field, calls -> field.fly(mapsec, targets, calls) },
            startOk = { it == FlyResult.OK },
            verdict = { took -> if (took) FlyResult.OK else FlyResult.NOT_NOW })
    }

    /** Lists the party's trade-evolution targets; empty when there is no field or it cannot be read. */
    fun tradeTargets(done: (Map<Long, Int>) -> Unit) {
        val act = generation.value
        session.requestField(inBattle()) { calls, _ ->
            if (closed.value || act != generation.value) return@requestField
            // Any read failure gives an empty map.
            val list = runCatching { field?.tradeTargets(calls) }.getOrNull() ?: emptyMap()
            send(act) { done(list) }
        }
    }

    /** Starts the trade evolution of one party slot, reporting EVOLVING or why not. */
    fun tradeEvolve(slot: Int, key: Long, done: (TradeEvoResult) -> Unit) = action(inBattle(),
        failed = TradeEvoResult.FAILED,
        busy = TradeEvoResult.NOT_NOW,
        done = done,
        start = { field, calls -> field.tradeEvolve(slot, key, calls) },
        startOk = { it == TradeEvoResult.EVOLVING },
        verdict = { took -> if (took) TradeEvoResult.EVOLVING else TradeEvoResult.NOT_NOW })

    /**
     * Runs one overworld action on the field; once it has started, a later field request checks
     * whether the game took it and reports the [verdict].
     */
    private fun <T> action(
        battle: Boolean,
        failed: T,
        busy: T,
        done: (T) -> Unit,
        start: (GbField, GameCalls) -> T,
        startOk: (T) -> Boolean,
        verdict: (Boolean) -> T,
    ) {
        val act = generation.value
        session.requestField(battle) { calls, blocked ->
            if (closed.value || act != generation.value) return@requestField
            val field = field
            val result = when {
                field == null -> failed
                // A started action still waiting on the game makes new actions report busy, so
                // only one is ever pending.
                blocked || pending != null -> busy
                else -> try {
                    start(field, calls)
                } catch (e: Throwable) {
                    failed
                }
            }
            // Results that did not start an action are reported straight away.
            if (field == null || !startOk(result)) return@requestField send(act) { done(result) }
            // The action is only reported once the game has taken it.
            val wait = Pending(field, calls)
            pending = wait
            // A second request checks whether the game took the action. It is dropped if a cancel
            // cleared or replaced [pending].
            session.requestField(false, 24) { next, _ ->
                if (closed.value || act != generation.value || pending !== wait) return@requestField
                pending = null
                val completed = try {
                    field.taken(next)
                } catch (e: Throwable) {
                    false
                }
                send(act) {
                    // [handedOver] runs only when the game took the action.
                    if (completed) handedOver()
                    done(verdict(completed))
                }
            }
        }
    }

    private var pending: Pending? = null

    /** Drops every outstanding result and settles an action still waiting on the game. */
    fun cancel() {
        // Drops every in-flight result and makes the next [keepEncounters] reconcile again.
        generation.incrementAndGet()
        encountersHeld = null
        // An action still waiting is settled with the calls from its start, since no later request
        // will check it.
        pending?.let {
            pending = null
            try { it.field.taken(it.calls) } catch (e: Throwable) {
                Logs.w("Game Boy field cancellation failed", e)
            }
        }
    }

    /**
     * compareAndSet makes the cancel run once, however often close is called.
     */
    fun close() { if (closed.compareAndSet(false, true)) cancel() }
}
