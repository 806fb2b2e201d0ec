package com.garromex.app.companion.data

import kotlin.random.Random

// This file is an excerpt of the object DsRandomizer. It holds the nested PackedStarters
// and Run classes, which pick starters, rivals and trainer parties and apply easy evolutions.
// The members it uses from elsewhere in the object:
//   private fun levelSites(gen: Int, narc: Narc, hgss: Boolean, each: (Int) -> Unit)
//   private fun u16(b: ByteArray, at: Int): Int
//   private fun u32(b: ByteArray, at: Int): Int
//   private fun put16(b: ByteArray, at: Int, v: Int)
//   private fun speciesMask(gen: Int): Int
//   class Cart
//   class Files
//   val personal: ByteArray
//   val packedOverlay: ByteArray?
//   val overlay: ByteArray
//   class Game
//   class Narc
//   fun wildItems()
//   fun tmLearners()
//   fun abilities()
//   fun evolutions()
//   fun gifts()
//   fun levels()
//   fun fieldItems()
//   fun baseStats()
//   fun learnsets()
//   fun trainerItems()
//   fun starters()
//   fun wild()
//   fun trainers()
//   fun movesAt(species: Int, level: Int): List<Int>
//   fun knownAt(species: Int, level: Int): List<Int>
object DsRandomizer {

    // Stone items handed to the easy-evolution rules.
    private val DS_STONES: List<Int>

    // Species left out of the picker's pool when noLegendaries is set.
    private val LEGENDARY: Set<Int>

    class PackedStarters(           // where a game hides its three starter slots
        val arm9Offset: Int?,
        val overlay: Int,
        val overlayOffset: Int,
        val width: Int = 4,         // bytes per starter slot: 2 or 4
    )

    private class Run(
        val cart: Cart,
        val g: Game,
        val f: Files,
        val o: RomRandomizer.Options,
        val rnd: Random,
    ) {
        val moveData = Narc(cart.file(cart.fileId(g.moves)))
        val all = (1..g.speciesCount).toList()

        var evolvesTo = readEvolvesTo()

        val personal get() = Narc(f.personal)
        val evo get() = Narc(f.evo)
        val learn get() = Narc(f.learn)

        fun bst(s: Int): Int {
            val member = personal.member(s)
            return (0 until 6).sumOf { member[it].toInt() and 0xff }
        }
        private val typeOf: Map<Int, Set<Int>> by lazy {
            val p = personal
            all.associateWith { s -> p.member(s).let { setOf(it[6].toInt() and 0xff, it[7].toInt() and 0xff) } }
        }

        // Each species' evolution targets, from the 6-byte entries with a non-zero method.
        fun readEvolvesTo(): Map<Int, List<Int>> {
            val evo = this.evo
            return all.associateWith { s ->
                val member = evo.member(s)
                (0 until member.size / 6)
                    .filter { u16(member, it * 6) != 0 }
                    .map { u16(member, it * 6 + 4) }
                    .filter { it in 1..g.speciesCount }
            }
        }
        val evolvedFrom: Set<Int> get() = evolvesTo.values.flatten().toSet()
        fun types(s: Int) = typeOf[s] ?: emptySet()

        val picker = SpeciesPicker(
            all.filterNot { o.noLegendaries && it in LEGENDARY },
            o, rnd,
            { s -> if (s in 1..g.speciesCount) bst(s) else 0 },
            { s -> if (s in 1..g.speciesCount) types(s) else emptySet() },
            o.monotype?.id(g.gen),
        )
        val pool: List<Int> get() = picker.pool

        // The three original starters: from the packed overlay when the game packs them,
        // else from the starter offsets in the overlay.
        val oldStarters = g.packedStarters?.let { p ->
            (0 until 3).map {
                if (p.width == 2) u16(f.packedOverlay!!, p.overlayOffset + it * 2)
                else u32(f.packedOverlay!!, p.overlayOffset + it * 4)
            }
        } ?: g.starterOffsets.map { u32(f.overlay, it) }
        val oldLines = oldStarters.map { SpeciesPicker.chain(it) { s -> evolvesTo[s].orEmpty() } }
        var newStarters = oldStarters

        var rivalPlan: Map<Int, Pair<Int, Int>> = emptyMap() // slot -> (new species, moves ptr)

        fun rivalNew(t: Int, species: Int) =
            if (o.rivalStarter && f.trainerClass(t) in g.rivalClasses && oldLines.size >= 3)
                SpeciesPicker.rivalSwap(
                    species, oldLines,
                    newStarters.map { s -> SpeciesPicker.chain(s) { evolvesTo[it].orEmpty() } },
                ) else null

        fun planRivals() {
            val plan = HashMap<Int, Pair<Int, Int>>()
            f.trainerMonsOf(Narc(f.parties)) { t, slot, party ->
                rivalNew(t, u16(f.parties, slot + 4) and speciesMask(g.gen))?.let {
                    plan[slot] = it to party
                }
            }
            rivalPlan = plan
        }

        fun rivals() = rivalPlan.forEach { (slot, planned) ->
            val (species, party) = planned
            put16(f.parties, slot + 4, species)
            if (g.gen == 5) put16(f.parties, slot + 6, 0)
            if (party >= 0) {
                val level = f.parties[slot + 2].toInt() and 0xff
                val moves = movesAt(species, level)
                for (i in 0 until 4) put16(f.parties, party + i * 2, moves.getOrElse(i) { 0 })
            }
        }

        fun wildLevels() {
            levelSites(g.gen, Narc(f.enc), g.hgss) { at ->
                f.enc[at] =
                    SpeciesPicker.scaled(f.enc[at].toInt() and 0xff, o.wildLevelScale).toByte()
            }
        }

        // Gives each trainer Pokémon the best of its known moves, and sets the first byte
        // of boss and rival slots to 0xFF.
        fun toughTrainers() {
            // A move's entry in the move data, laid out per generation.
            fun info(move: Int): BestMoves.Move {
                if (move in 1 until moveData.size) {
                    val bytes = moveData.member(move)
                    fun at(i: Int) = bytes[i].toInt() and 0xff
                    return if (g.gen == 5) BestMoves.Move(at(3), at(4), at(0))
                    else BestMoves.Move(at(3), at(5), at(4))
                }
                return BestMoves.Move(0, 100, -1)
            }

            val stats = Narc(f.personal)
            f.trainerMonsOf(Narc(f.parties)) { t, slot, party ->
                val s = u16(f.parties, slot + 4) and speciesMask(g.gen)
                if (s !in 1..g.speciesCount) return@trainerMonsOf
                if (party >= 0 && s < stats.size) {
                    val member = stats.member(s)
                    val types = setOf(
                        member[6].toInt() and 0xff,
                        member[7].toInt() and 0xff,
                    )
                    val level = f.parties[slot + 2].toInt() and 0xff
                    val picks = BestMoves.pick(knownAt(s, level), ::info, types)
                    for (i in 0 until 4) put16(f.parties, party + i * 2, picks.getOrElse(i) { 0 })
                }
                val tclass = f.trainerClass(t)
                if (tclass in g.bossClasses || tclass in g.rivalClasses) f.parties[slot] = -1
            }
        }

        // Rewrites each species' evolution entries by the generation's easy-evolution rules.
        fun easyEvolutions() {
            val rules = when (g.gen) {
                5 -> EasyEvolutions.Rules(
                    4, 8, setOf(17, 18), setOf(5, 7), 6, 19,
                    mapOf(16 to null),
                    DS_STONES,
                )
                else -> EasyEvolutions.Rules(
                    4, 7, setOf(16, 17), setOf(5), 6, 18,
                    if (g.hgss) mapOf(
                        15 to null, 24 to 83, 25 to 85, 26 to null,
                    ) else emptyMap(),
                    DS_STONES,
                )
            }
            val evo = f.evo
            val narc = Narc(evo)
            for (s in 1..minOf(g.speciesCount, narc.size - 1)) {
                val slots = (0 until 7).map { narc.start(s) + it * 6 }
                val live = slots.filter { it + 6 <= narc.end(s) && u16(evo, it) != 0 }
                val entries = live.map { u16(evo, it) to u16(evo, it + 2) }
                val converted = EasyEvolutions.convert(entries, rules)
                live.forEachIndexed { i, at ->
                    put16(evo, at, converted[i].first)
                    put16(evo, at + 2, converted[i].second)
                }
            }
        }

        fun all() {
            if (o.baseStats) baseStats()
            if (o.learnsets) learnsets()
            if (o.abilities) abilities()
            if (o.easyEvolutions) easyEvolutions()
            if (o.wildItems) wildItems()
            if (o.tmLearners) tmLearners()
            if (o.evolutions) evolutions()
            starters()
            wild()
            if (o.wildLevelScale > 0) wildLevels()
            if (o.gifts) gifts()
            if (o.levelScale > 0) levels()
            planRivals()
            if (o.trainers) trainers()
            rivals()
            if (o.trainerItems) trainerItems()
            if (o.toughTrainers) toughTrainers()
            if (o.fieldItems) fieldItems()
        }

    }
}
