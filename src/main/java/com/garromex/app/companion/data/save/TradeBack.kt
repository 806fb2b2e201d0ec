package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.readsAsText
import com.garromex.app.companion.i18n.tr

/**
 * Moving a Pokémon between the two open saves by trading it: a move that has no trade
 * evolution in the partner's game, or that the trade rules refuse, is not offered.
 */
object TradeBack {

    /** What [at] in [home] evolves into on the partner's trade, or null when it does not. */
    fun evolution(home: TradeSide, at: MonRef, partner: TradeSide): TradeEvolution? {
        val mon = home.editor.monAt(at) ?: return null
        return home.rules.evolution(mon, partner)
    }

    /** The reason [at] cannot leave [home] for [partner], or null when it can. */
    fun blocker(home: TradeSide, at: MonRef, partner: TradeSide): String? {
        val mon = home.editor.monAt(at) ?: return tr("There's no Pokémon there")
        val rules = home.rules
        // Checks run in this order and the first message wins. Evolution and free slot are checked
        // last, so run's !! holds once this returns null.
        rules.linkBlocker(home, partner)?.let { return it }
        rules.blocker(mon, home, partner)?.let { return it }
        rules.partyBlocker(home, at)?.let { return it }
        evolution(home, at, partner) ?: return tr("{0} wouldn't evolve in {1}", name(mon), partner.label)
        freeSlot(partner) ?: return tr("{0}'s PC is full", partner.label)
        return null
    }

    /**
     * Send [at] into [partner]'s PC so it evolves there, then send it back into the same place
     * in [home]. Returns what it became.
     *
     * Refuses before anything is written; when the layer refuses anyway, both sides are
     * restored.
     */
    fun run(home: TradeSide, at: MonRef, partner: TradeSide): TradeEvolution {
        blocker(home, at, partner)?.let { throw TradeRefused(it) }
        // This cannot be null, because blocker just returned null for the same arguments.
        val result = evolution(home, at, partner)!!
        val slot = freeSlot(partner)!!
        val into = MonRef.Pc(slot)

        // Snapshots are taken before the first send, so a refusal part-way through can undo both
        // sides.
        val homeUndo = home.editor.snapshot()
        val theirUndo = partner.editor.snapshot()
        try {
            home.rules.send(home, at, partner, into, evolve = true)

            when (at) {
                is MonRef.Pc -> home.rules.send(partner, into, home, at, evolve = false)
                is MonRef.Party -> {
                    // This is read after the mon has left. The returning mon lands at this index,
                    // then moves down one slot at a time to at.index.
                    var last = home.editor.data.partyCount
                    home.rules.send(partner, into, home, MonRef.Party(last), evolve = false)
                    // shift it from the end of the party back to where it was
                    for (i in last downTo at.index + 1) {
                        home.editor.move(MonRef.Party(i), MonRef.Party(i - 1))
                    }
                }
            }
            return result
        } catch (e: SaveEditRefused) {
            home.editor.restore(homeUndo)
            partner.editor.restore(theirUndo)
            // A refusal with no message is rethrown with an empty line.
            throw if (e is TradeRefused) e else TradeRefused(e.message ?: "")
        }
    }

    // The first empty slot, searching from the box the user is looking at and wrapping round
    // to the others.
    private fun freeSlot(side: TradeSide): BoxSlot? {
        val d = side.editor.data
        repeat(d.boxCount) { step ->
            val box = (d.currentBox.coerceIn(0, d.boxCount - 1) + step) % d.boxCount
            val slot = d.boxMons(box).indexOfFirst { it.isEmpty }
            if (slot >= 0) return BoxSlot(box, slot)
        }
        return null
    }

    /** The nickname, or the species when the mon carries none worth printing. */
    private fun name(mon: SaveMon): String {
        // A nickname that doesn't read as text falls back to the species name, then to "#" plus
        // the number.
        val nick = mon.nickname?.takeIf { it.readsAsText() }
        return nick ?: mon.game.speciesName(mon.species) ?: "#${mon.species}"
    }
}
