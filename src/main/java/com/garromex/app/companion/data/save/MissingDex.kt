package com.garromex.app.companion.data.save

import com.garromex.app.companion.i18n.tr

/**
 * Finds the species missing from a save's Pokédex, and the mons on the loaded sides
 * that could fill each one.
 */
object MissingDex {

    /** One way to *have* a missing species. */
    enum class Way {
        TRADE,       // a local, generation-permitting trade
        PAL_PARK,    // gen 3 -> gen 4
        EVOLVES,     // pre-evolution traded over, then evolved in the target
        TRADE_BACK,  // the target's own mon, evolved by a trade to another side and back
        POKE_TRANSFER, // gen 4 -> gen 5
    }

    /** A box mon that can become the missing species, and the way. */
    class Owned(
        val source: Int,
        val at: MonRef,
        val mon: SaveMon,
        val level: Int,
        /** null = reachable; otherwise the reason it can't come over. */
        val blocker: String?,
        val way: Way,
    ) {
        val reachable: Boolean get() = blocker == null
        val palPark: Boolean get() = way == Way.PAL_PARK
        val pokeTransfer: Boolean get() = way == Way.POKE_TRANSFER
    }

    /**
     * number is the display number from listed; species is the national number.
     */
    class Entry(val number: Int, val species: Int, val sources: List<Owned>) {
        /**
         * Null when nothing can fill the species. Otherwise this relies on find sorting reachable
         * ways first, then direct ways, then higher level.
         */
        val best: Owned? get() = sources.firstOrNull()
    }

    /**
     * The species the editor's Pokédex lists, as (display number, national number).
     *
     * The display number is the regional one where the save only has its regional dex,
     * otherwise the national one. Gen-3 hacks list their own species by national number.
     */
    fun listed(editor: MonSaveEditor): List<Pair<Int, Int>> =
        when (editor) {
            is Gen3SaveEditor -> if (editor.file.rules.family != "retail") {
                val rules = editor.file.rules
                (1 until rules.eggSpecies)
                    .mapNotNull { internal ->
                        rules.nationalDex(internal)?.takeIf {
                            // Hack species outside 1..nationalCount are dropped. Without the
                            // national dex, only regional ones stay.
                            it in 1..rules.nationalCount && (editor.nationalDex || rules.inRegionalDex(internal))
                        }
                    }
                    .distinct().sorted().map { it to it }
            } else if (editor.nationalDex) {
                (1..386).map { it to it }
            } else if (editor.file.format.kanto) {
                (1..151).map { it to it }
            } else {
                (1..<speciesHoennDex.size)
                    .mapNotNull { internal ->
                        val h = speciesHoennDex[internal]
                        // getOrNull guards a shorter national table; the 0 it gives falls outside
                        // 1..386 and is dropped.
                        val national = speciesNationalDex.getOrNull(internal) ?: 0
                        if (h in 1..202 && national in 1..386) h to national else null
                    }.sortedBy { it.first }
            }
            is Gen4SaveEditor -> {
                // The regional number is used only without the national dex and when the game has
                // a regional table.
                val regional = !editor.nationalDex && editor.game.regional.isNotEmpty()
                editor.dexSpecies().map { national ->
                    val shown = if (regional) editor.game.regional[national] else national
                    shown to national
                }.sortedBy { it.first }
            }
            is Gen5SaveEditor -> {
                val regional = !editor.nationalDex && editor.game.regional.isNotEmpty()
                editor.dexSpecies().map { national ->
                    val shown = if (regional) editor.game.regional[national] else national
                    shown to national
                }.sortedBy { it.first }
            }
            else -> emptyList()
        }

    fun speciesName(editor: MonSaveEditor, national: Int): String? = when (editor) {
        is Gen3SaveEditor -> if (editor.file.rules.family != "retail") {
            hackInternal(editor, national)?.let(editor.file.rules::speciesName)
        } else {
            nationalToInternal.getOrNull(national)?.let(Gen3GameData::speciesName)
        }
        else -> editor.data.game.speciesName(national)
    }

    fun caught(editor: MonSaveEditor, national: Int): Boolean = when (editor) {
        is Gen3SaveEditor -> {
            val internal = if (editor.file.rules.family != "retail") {
                hackInternal(editor, national)
            } else nationalToInternal.getOrNull(national)
            // A national number with no internal index counts as not caught.
            internal != null && editor.caught(internal)
        }
        is Gen4SaveEditor -> editor.caughtInDex(national)
        is Gen5SaveEditor -> editor.caughtInDex(national)
        else -> true
    }

    /**
     * The species [target] is missing, each with the mons in [others] (and [target]'s
     * own, by trade-back) that could fill it.
     */
    fun find(target: TradeSide, others: List<TradeSide>): List<Entry> {
        // (display number, national)
        val listed = listed(target.editor)
        // Keeps the listed order, so results follow the display numbers.
        val missing = listed.filter { (_, n) -> !caught(target.editor, n) }
        val missingNat = missing.map { it.second }.toSet()
        val found = HashMap<Int, MutableList<Owned>>()

        fun add(species: Int, owned: Owned) {
            found.getOrPut(species) { mutableListOf() } += owned
        }

        // s is the index into others and becomes Owned.source.
        others.forEachIndexed { s, side ->
            for ((at, mon, level) in owned(side.editor)) {
                // Eggs, including bad eggs, never count as owning a species.
                if (mon.isEgg || mon.isBadEgg) continue
                val n = mon.game.nationalDex(mon.species) ?: continue
                if (n in missingNat) {
                    // A null verdict means no way at all, so the mon is skipped.
                    val verdict = canCome(side, at, mon, target) ?: continue
                    add(n, Owned(s, at, mon, level, verdict.first, verdict.second))
                }
                // A pre-evolution in `side` that evolves into a missing species in `target`.
                if (sameGeneration(side, target)) {
                    // Evolution across sides is only considered when both sides share the same
                    // rules.
                    side.rules.evolution(mon, target)?.let { ev ->
                        val evNat = mon.game.nationalDex(ev.into) ?: return@let
                        if (evNat !in missingNat) return@let
                        val verdict = canCome(side, at, mon, target)
                        // The evolution is counted even if the verdict's way is not EVOLVES; the
                        // recorded way is always EVOLVES.
                        add(evNat, Owned(s, at, mon, level, verdict?.first, Way.EVOLVES))
                    }
                }
            }
        }

        // The target's own mons that evolve into a missing species by a trade to a
        // same-generation side and back; a side with no blocker is preferred.
        for ((at, mon, level) in owned(target.editor)) {
            if (mon.isEgg || mon.isBadEgg) continue
            // Only the first matching side is kept, favouring one with no blocker, so each own mon
            // adds at most one trade-back source.
            others.mapIndexedNotNull { source, side ->
                if (!sameGeneration(target, side)) return@mapIndexedNotNull null
                val evolution = TradeBack.evolution(target, at, side) ?: return@mapIndexedNotNull null
                val national = mon.game.nationalDex(evolution.into) ?: return@mapIndexedNotNull null
                if (national !in missingNat) return@mapIndexedNotNull null
                Triple(source, national, TradeBack.blocker(target, at, side))
            }
                .let { candidates -> candidates.firstOrNull { it.third == null } ?: candidates.firstOrNull() }
                ?.let { candidate ->
                    add(candidate.second, Owned(candidate.first, at, mon, level, candidate.third, Way.TRADE_BACK))
                }
        }

        // Entries keep the listed display order; each entry's sources are sorted so that
        // Entry.best is the first one.
        return missing.map { (number, species) ->
            Entry(number, species,
                // Best first: every reachable way before every blocked one, then the
                // direct ways, then the highest level.
                found[species].orEmpty()
                    .sortedWith(compareBy({ !it.reachable }, { it.way !in DIRECT }, { -it.level })))
        }
    }

    // region internals

    private fun sameGeneration(a: TradeSide, b: TradeSide) = a.rules == b.rules

    /** Party and PC mons of [e] as one list, each with its place and level. */
    private fun owned(e: MonSaveEditor): List<Triple<MonRef, SaveMon, Int>> {
        val d = e.data
        // The cast gives party and PC triples one common element type. Party levels come from the
        // party entry, box levels from the mon itself.
        return d.partyMons.mapIndexed { i, p -> Triple(MonRef.Party(i) as MonRef, p.mon, p.level) } +
            (0 until d.boxCount).flatMap { b ->
                d.boxMons(b).mapIndexedNotNull { s, m ->
                    if (m.isEmpty) null else Triple(MonRef.Pc(BoxSlot(b, s)) as MonRef, m, m.level)
                }
            }
    }

    /**
     * EVOLVES and TRADE_BACK are left out, so they sort after these ways.
     */
    private val DIRECT = setOf(Way.TRADE, Way.PAL_PARK, Way.POKE_TRANSFER)

    // National number to the first gen-3 internal species index that has it.
    private val nationalToInternal: IntArray by lazy {
        // Size 387 so that index 386 is valid. A 0 entry means no internal index maps to that
        // national number.
        val array = IntArray(387)
        speciesNationalDex.forEachIndexed { internal, national ->
            if (national in 1..386 && array[national] == 0) array[national] = internal
        }
        array
    }

    private fun hackInternal(editor: Gen3SaveEditor, national: Int): Int? {
        val rules = editor.file.rules
        // A linear scan; the lowest internal index wins. Null if none maps to that national
        // number.
        return (1..<rules.eggSpecies).firstOrNull { rules.nationalDex(it) == national }
    }

    /** The way `mon` (in `src`) could come onto `dst` and what blocks it, or null if there is no way. */
    private fun canCome(
        src: TradeSide, at: MonRef, mon: SaveMon, dst: TradeSide,
    ): Pair<String?, Way>? {
        val a = src.editor
        val b = dst.editor
        // Only same-generation trades, gen 3 to gen 4 and gen 4 to gen 5 are handled. Any other
        // pairing, including backward, gives null (no way).
        return when {
            a is Gen3SaveEditor && b is Gen3SaveEditor ->
                (Gen3Trade.blocker(mon, src, dst) ?: Gen3Trade.partyBlocker(src, at)) to Way.TRADE
            a is Gen4SaveEditor && b is Gen4SaveEditor ->
                (Gen4Trade.blocker(mon, src, dst) ?: Gen4Trade.partyBlocker(src, at)) to Way.TRADE
            a is Gen5SaveEditor && b is Gen5SaveEditor ->
                (Gen5Trade.blocker(mon, src, dst) ?: Gen5Trade.partyBlocker(src, at)) to Way.TRADE
            // gen 4 source to gen 5 target
            a is Gen4SaveEditor && b is Gen5SaveEditor -> (
                if (at !is MonRef.Party) {
                    // Party mons are ruled out above, so only box mons reach this cast.
                    val d4 = mon as Gen4BoxMon
                    // The mon's own rule first, then the link between the two games.
                    PokeTransfer.blocker(d4, a.game)
                        ?: PokeTransfer.linkBlocker(a, src.label, b, dst.label)
                } else tr("Poké Transfer takes Pokémon from the PC: put it in a box first")
            ) to Way.POKE_TRANSFER
            // gen 3 source to gen 4 target
            a is Gen3SaveEditor && b is Gen4SaveEditor -> (
                if (at !is MonRef.Party) {
                    // As with Poké Transfer, only box mons reach this cast.
                    PalPark.blocker(mon as Gen3BoxMon)
                        ?: PalPark.linkBlocker(a, src.gameCode, src.label, b, dst.label)
                } else tr("Pal Park takes Pokémon from the PC: put it in a box first")
            ) to Way.PAL_PARK
            else -> null
        }
    }

    // endregion
}
