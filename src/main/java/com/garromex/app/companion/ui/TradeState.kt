package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.garromex.app.companion.data.save.MonRef
import com.garromex.app.companion.data.save.MonSave
import com.garromex.app.companion.data.save.SaveMon
import com.garromex.app.companion.data.save.TradeBack
import com.garromex.app.companion.data.save.TradeEvolution
import com.garromex.app.companion.data.save.TradeRefused
import com.garromex.app.companion.data.save.TradeSide
import com.garromex.app.companion.i18n.tr

/**
 * Holds the two saves for the trade screen: pick a pokémon on one side, a slot on the other, and either hand
 * the first to the second side or exchange the two.
 *
 * The rules traded on are the first side's.
 */
class TradeState(a: TradeSide, b: TradeSide) {
    var a: TradeSide = a
        private set
    var b: TradeSide = b
        private set

    /**
     * coerceIn needs at least one box. With boxCount 0 the range 0..-1 is empty and coerceIn
     * throws.
     */
    var boxA by mutableIntStateOf(
        a.editor.data.currentBox.coerceIn(0, a.editor.data.boxCount - 1),
    )
    var boxB by mutableIntStateOf(
        b.editor.data.currentBox.coerceIn(0, b.editor.data.boxCount - 1),
    )

    var selA by mutableStateOf<MonRef?>(null)
    var selB by mutableStateOf<MonRef?>(null)
    var refusal by mutableStateOf<String?>(null)

    /** The evolutions the selected trade would cause while the user is asked about them, null otherwise. */
    var evolving by mutableStateOf<List<Pair<SaveMon, TradeEvolution>>?>(null)

    /** Whether the save confirmation is showing. */
    var confirmSave by mutableStateOf(false)

    /** Whether the confirmation for discarding unsaved edits is showing. */
    var confirmDiscard by mutableStateOf(false)

    /** Whether the trade-back confirmation is showing. */
    var confirmBack by mutableStateOf(false)

    /** Message about the last successful trade-back. */
    var notice by mutableStateOf<String?>(null)

    /** The current file of each side, the way it stands with any trades not yet saved out. */
    val dataA: MonSave
        get() {
            // Reading revision makes a Compose reader recompose after each trade, because edits
            // inside the editor are not snapshot state.
            revision
            return a.editor.data
        }

    /** The current file of each side, the way it stands with any trades not yet saved out. */
    val dataB: MonSave
        get() {
            revision
            return b.editor.data
        }
    /**
     * Bumped after every trade, trade-back and undo. Getters that read the editors touch it so
     * that they are read again.
     */
    var revision by mutableIntStateOf(0)
        private set

    /** Whether either side has edits not yet saved out. */
    val changed: Boolean get() = revision.let { a.editor.changed || b.editor.changed }

    val monA: SaveMon? get() = revision.let { selA?.let { a.editor.monAt(it) } }
    val monB: SaveMon? get() = revision.let { selB?.let { b.editor.monAt(it) } }

    /** Selects a slot on one side and shows its box when it is a PC slot. */
    fun focus(at: MonRef, firstSide: Boolean) {
        if (firstSide) {
            selA = at
            if (at is MonRef.Pc) {
                boxA = at.at.box
            }
        } else {
            selB = at
            if (at is MonRef.Pc) {
                boxB = at.at.box
            }
        }
    }

    /** Closes the topmost dialog, asks before dropping unsaved edits, and otherwise leaves the screen. */
    fun back(onLeave: () -> Unit) {
        when {
            // Dialogs close one per back press, innermost first, before unsaved edits are
            // considered.
            evolving != null -> evolving = null
            confirmBack -> confirmBack = false
            confirmSave -> confirmSave = false
            confirmDiscard -> confirmDiscard = false
            changed -> confirmDiscard = true
            else -> onLeave()
        }
    }

    val kind: Kind?
        get() {
            // Kind depends only on which selected slots hold a pokémon. Two selected empty slots
            // give null, and so does a missing selection.
            revision
            val refA = selA ?: return null
            val refB = selB ?: return null
            val fromA = a.editor.monAt(refA) != null
            val fromB = b.editor.monAt(refB) != null
            return when {
                fromA && !fromB -> Kind.SEND_TO_B
                !fromA && fromB -> Kind.SEND_TO_A
                fromA && fromB -> Kind.SWAP
                else -> null
            }
        }

    /** The one sentence that says why this trade does not happen, or null when it does. */
    val blocker: String?
        get() {
            val kind = kind ?: return null
            val ma = monA
            val mb = monB
            // A move into a party slot needs a free place in the receiving party.
            val partyFull = { side: TradeSide, ref: MonRef ->
                if (ref is MonRef.Party && side.editor.data.partyCount >= 6) {
                    tr("{0}'s party is full", side.label)
                } else {
                    null
                }
            }
            return when (kind) {
                Kind.SEND_TO_B -> {
                    // The first side's rules judge every direction. The first message found wins,
                    // so the mover's own blocker shows before any party problem.
                    a.rules.blocker(ma!!, a, b)
                        ?: a.rules.partyBlocker(a, selA!!)
                        ?: partyFull(b, selB!!)
                }
                Kind.SEND_TO_A -> {
                    a.rules.blocker(mb!!, b, a)
                        ?: a.rules.partyBlocker(b, selB!!)
                        ?: partyFull(a, selA!!)
                }
                // A swap puts one pokémon in and takes one out of each side, so party counts stay
                // the same and no full-party check is needed.
                Kind.SWAP -> {
                    a.rules.blocker(ma!!, a, b)
                        ?: a.rules.blocker(mb!!, b, a)
                        ?: a.rules.partyBlocker(a, selA!!)
                        ?: a.rules.partyBlocker(b, selB!!)
                }
            }
        }

    /** The trade evolutions the selected move would cause, for each pokémon that changes sides. */
    fun evolutions(): List<Pair<SaveMon, TradeEvolution>> {
        val kind = kind ?: return emptyList()
        val ma = monA
        val mb = monB
        val out = mutableListOf<Pair<SaveMon, TradeEvolution>>()
        if (kind != Kind.SEND_TO_A && ma != null) {
            // In a swap the evolution may depend on the pokémon received in exchange.
            a.rules.evolution(ma, b, if (kind == Kind.SWAP) mb else null)?.let { out.add(ma to it) }
        }
        if (kind != Kind.SEND_TO_B && mb != null) {
            a.rules.evolution(mb, a, if (kind == Kind.SWAP) ma else null)?.let { out.add(mb to it) }
        }
        return out
    }

    /** Run the trade, asking about evolutions first when there are any. */
    fun start() {
        // Clears the messages from the previous attempt, so only the outcome of this one shows.
        refusal = null
        notice = null
        val due = evolutions()
        if (due.isNotEmpty()) {
            evolving = due
        } else {
            perform(false)
        }
    }

    fun perform(evolve: Boolean) {
        // Closes the evolution dialog first, even when the selection no longer makes a trade.
        evolving = null
        val kind = kind ?: return
        val refA = selA!!
        val refB = selB!!
        try {
            when (kind) {
                Kind.SEND_TO_B -> a.rules.send(a, refA, b, refB, evolve)
                Kind.SEND_TO_A -> a.rules.send(b, refB, a, refA, evolve)
                // One answer covers both pokémon, so the user cannot accept one evolution and
                // decline the other.
                Kind.SWAP -> a.rules.swap(a, refA, b, refB, evolve, evolve)
            }
            // Selections are kept on refusal, so the refused pair stays visible beside its
            // message.
            selA = null
            selB = null
        } catch (e: TradeRefused) {
            refusal = e.message
        }
        // Bumped on refusal too, so views reread both editors whatever state the failed call left
        // them in.
        revision++
    }

    /** A selected pokémon traded to the other side and back, with the evolution that trip brings. */
    class Trip(val home: TradeSide, val at: MonRef, val partner: TradeSide, val mon: SaveMon, val evolution: TradeEvolution)

    /**
     * The trade-back available when exactly one side has a slot selected and its pokémon evolves by going to the
     * other side and back; null otherwise.
     */
    val trip: Trip?
        get() {
            revision
            /**
             * A trade-back is offered only when no two-sided trade is pending, which needs exactly
             * one selection.
             */
            if (kind != null) return null
            val (home, at, partner) = when {
                selA != null && selB == null -> Triple(a, selA!!, b)
                selB != null && selA == null -> Triple(b, selB!!, a)
                else -> return null
            }
            val mon = home.editor.monAt(at) ?: return null
            val evolution = TradeBack.evolution(home, at, partner) ?: return null
            return Trip(home, at, partner, mon, evolution)
        }

    /** Bring it home, possibly as its other form. */
    fun tradeBack() {
        confirmBack = false
        val trip = trip ?: return
        refusal = null
        try {
            TradeBack.run(trip.home, trip.at, trip.partner)
            notice = tr(
                "{0} went to {1} and came back as {2}",
                monLabel(trip.mon),
                trip.partner.label,
                speciesLabel(trip.evolution.into, trip.mon.game),
            )
            selA = null
            selB = null
        } catch (e: TradeRefused) {
            refusal = e.message
        }
        revision++
    }

    /** Discard the edits on both sides and start again from fresh editors. */
    fun undoAll() {
        // The sides are replaced rather than edited, which is why a and b have private setters.
        a = TradeSide(a.label, a.editor.fresh(), a.gameCode)
        b = TradeSide(b.label, b.editor.fresh(), b.gameCode)
        refusal = null
        notice = null
        revision++
    }

    enum class Kind { SEND_TO_B, SEND_TO_A, SWAP }

}
