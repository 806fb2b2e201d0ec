package com.garromex.app.companion.data

import kotlin.random.Random

/**
 * DS Pokémon randomizing, in pure Kotlin.
 */
object DsRandomizer {

    private val DS_HELD: List<Int> = emptyList()

    private val LEGENDARY: Set<Int> = emptySet()

    class PackedStarters(
        /** Offset of the three starter ids in the ARM9, or null. */
        val arm9Offset: Int?,
        /** Overlay file + offset of the same data, kept in step. */
        val overlay: Int, val overlayOffset: Int,
        /** Bytes per slot: 2 writes 16-bit ids, anything else 32-bit. */
        val width: Int = 4,
    )

    /**
     * @param at overlay offset of the replaced block.
     * @param getSpecies/makeSprite RAM addresses the two calls branch to.
     * @param len byte length of the replaced block.
     */
    class SpritePatch(
        val at: Int, val len: Int,
        val getSpecies: Int, val makeSprite: Int,
    )

    private class Run(
        private val game: Game,
        private val files: Files,
        private val options: RomRandomizer.Options,
        private val rnd: Random,
        private val moveData: Narc,
        private val all: List<Int>,
        private var evolvesTo: Map<Int, List<Int>>,
        private val picker: SpeciesPicker,
        private var newStarters: List<Int>,
    ) {
        fun wildItems() {
            val personal = files.personal
            val narc = Narc(personal)
            val n = game.speciesCount
            for (i in 1..minOf(n, narc.size - 1)) {
                // Entries too short to hold both slots, which end at +16, are skipped.
                if (narc.end(i) - narc.start(i) < 0x10) continue
                val at = narc.start(i) + 12          // two held-item slots, +12 and +14
                // The common slot is filled 25% of the time and the rare slot 60%.
                val common = if (rnd.nextInt(100) < 25) DS_HELD.random(rnd) else 0
                var rare = if (rnd.nextInt(100) < 60) DS_HELD.random(rnd) else 0
                // This keeps the two slots from holding the same item.
                if (rare == common) rare = 0
                put16(personal, at, common)
                put16(personal, at + 2, rare)
            }
        }

        fun tmLearners() {
            val tms = tmMovesOf(game)
            // Byte 4 of each move entry is used, or byte 0 in generation 5.
            val moves = tms.map { moveData.member(it)[if (game.gen != 5) 4 else 0].toInt() and 0xFF }
            val personal = files.personal
            val narc = Narc(personal)
            val g5 = game.gen == 5
            val n = game.speciesCount
            val off = if (g5) 40 else 28   // TM flags inside the entry
            for (i in 1..minOf(n, narc.size - 1)) {
                // The entry must hold 12 flag bytes, which is 96 bits, past the flag offset.
                if (narc.end(i) - narc.start(i) < off + 12) continue
                val at = narc.start(i) + off
                val types = setOf(
                    personal[narc.start(i) + 6].toInt() and 0xFF,
                    personal[narc.start(i) + 7].toInt() and 0xFF,
                )
                for (j in tms.indices) {
                    // TM j maps to bit j % 8 of byte at + j / 8. For example, j = 9 sets bit 1 of
                    // at + 1.
                    val bit = 1 shl (j % 8)
                    val b = at + j / 8
                    val cur = personal[b].toInt() and 0xFF
                    // Every flag is rewritten, so a TM the species had before is cleared when
                    // learns() says no.
                    personal[b] = (if (TmPicks.learns(types, moves[j], 0, rnd)) cur or bit
                                   else cur and bit.inv() and 0xFF).toByte()
                }
            }
        }

        fun abilities() {
            val icabilities = SpeciesPicker.abilityChoices(game.gen)
            val changes = mutableListOf<Int>()
            files.abilitySites(files.personal) { changes.add(it) }
            // Each species contributes three ability sites in generation 5 and two otherwise. This
            // relies on the sites arriving in species order.
            val rows = changes.chunked(if (game.gen == 5) 3 else 2)
            for (at in rows) {
                val vals = at.map { files.personal[it].toInt() and 0xFF }
                SpeciesPicker.abilities(vals, icabilities, rnd).forEachIndexed { i, v ->
                    files.personal[at[i]] = v.toByte()
                }
            }
        }

        fun evolutions() {
            val evo = files.evo
            val targets = mutableListOf<Pair<Int, Int>>()   // species, value offset
            files.evolutionTargets(evo) { species, at ->
                if (u16(evo, at) in 1..game.speciesCount) targets.add(species to at)
            }
            // picked is index-aligned with targets.
            val picked = picker.evolutions(targets.map { it.first to u16(evo, it.second) })
            for (i in targets.indices) put16(evo, targets[i].second, picked[i])
            // This is rebuilt so that starters() sees the new chains, which means evolutions()
            // must run first.
            evolvesTo = readEvolvesTo()
        }

        fun gifts() {
            val balls = files.balls ?: return
            val picked = HashSet<Int>()
            for (offsets in files.statics(balls)) {
                // The first offset decides the species, and every offset of the group receives the
                // same pick.
                val sp = u16(balls, offsets[0])
                if (sp !in 1..game.speciesCount) continue
                val p = picker.pick(sp, picked); picked.add(p)
                for (off in offsets) put16(balls, off, p)
            }
        }

        fun levels() {
            files.trainerMons(Narc(files.parties)) { bo, bs ->
                val at = bo + 2
                files.parties[at] = SpeciesPicker.scaled(files.parties[at].toInt() and 0xFF, options.levelScale).toByte()
            }
        }

        fun fieldItems() {
            val balls = files.balls ?: return
            val sites = mutableListOf<Int>()
            files.ballSites(balls) { sites.add(it) }
            // Items are only permuted among existing sites, so the overall set of items is kept.
            val items = sites.map { u16(balls, it) }.shuffled(rnd)
            sites.forEachIndexed { i, at -> put16(balls, at, items[i]) }
        }

        fun baseStats() {
            files.statSites(files.personal) { at ->
                // Entries whose first stat is 1 stay unshuffled.
                if ((files.personal[at].toInt() and 0xFF) == 1) return@statSites
                // Permuting keeps the six values and their total.
                val stats = (0 until 6).map { files.personal[at + it] }.shuffled(rnd)
                stats.forEachIndexed { i, v -> files.personal[at + i] = v }
            }
        }

        fun learnsets() {
            // Move 165 and entries of three bytes or less stay out of the pool.
            val moves = (1 until moveData.size)
                .filter { it != 165 && moveData.end(it) - moveData.start(it) > 3 }
            // The first move drawn for each species comes from the moves
            // whose byte 3 is nonzero; no move repeats within a species.
            val eggMoves = moves.filter { (moveData.member(it)[3].toInt() and 0xFF) > 0 }

            var last = -1; var used = HashSet<Int>(); var opened = true
            val learn = Narc(files.learn)
            files.learnSites(files.learn) { offset, width ->
                val s = (1..game.speciesCount).firstOrNull { offset >= learn.start(it) && offset < learn.end(it) }
                    ?: return@learnSites
                // This expects sites grouped by species. Each new species resets the used set and
                // draws its first move from eggMoves.
                if (s != last) { last = s; used = HashSet(); opened = true }
                var m: Int
                do { m = (if (opened) eggMoves else moves).random(rnd) } while (!used.add(m))
                opened = false
                // Four-byte sites hold the move as a full 16 bits. Other sites keep the top seven
                // bits and replace the low nine, so 0x0A21 with m = 0x55 becomes 0x0A55.
                if (width == 4) put16(files.learn, offset, m)
                else put16(files.learn, offset, u16(files.learn, offset) and 0xFE00 or m)
            }
        }

        fun trainerItems() {
            val used = mutableListOf<Int>()
            files.trainerItems(Narc(files.parties)) { val v = u16(files.parties, it); if (v != 0) used.add(v) }
            val pool = used.distinct()
            if (pool.isEmpty()) return   // no held items to draw from
            // The second pass writes every site, including ones that held 0, from the nonzero
            // items found in the first pass.
            files.trainerItems(Narc(files.parties)) { put16(files.parties, it, pool.random(rnd)) }
        }

        fun starters() {
            val pool: List<Int> = when (options.starters) {
                RomRandomizer.Starters.OFF -> return
                RomRandomizer.Starters.RANDOM ->
                    picker.themed(all.filter { it !in LEGENDARY })
                RomRandomizer.Starters.THREE_STAGE ->
                    // Unevolved, non-legendary species with two further
                    // evolution stages.
                    picker.themed(all.filter { sp ->
                        sp !in evolvedFrom && sp !in LEGENDARY &&
                            (evolvesTo[sp] ?: emptyList()).any { (evolvesTo[it] ?: emptyList()).isNotEmpty() }
                    })
            }
            val pick = pool.toMutableList()
            // The three starters are distinct, so the pool needs at least three species.
            val starters = (0 until 3).map { pick.random(rnd).also { p -> pick.remove(p) } }
            newStarters = starters

            game.starterOffsets.forEachIndexed { i, at -> put32(files.overlay, at, starters[i]) }
            files.scripts?.let { f -> files.scriptSites(f).forEach { (at, i) -> put16(f, at, starters[i]) } }
            game.packedStarters?.let { ps ->
                for (i in 0..2) {
                    // The ARM9 copy is always 32-bit, whatever ps.width says.
                    ps.arm9Offset?.let { put32(files.arm9!!, it + i * 4, starters[i]) }
                    if (ps.width == 2) put16(files.packedOverlay!!, ps.overlayOffset + i * 2, starters[i])
                    else put32(files.packedOverlay!!, ps.overlayOffset + i * 4, starters[i])
                }
            }
            game.sprites?.let { spritePatch(it) }
            game.text?.let { starterText(it, starters) }
        }

        fun spritePatch(p: SpritePatch) {
            val code = mutableListOf<Int>()
            // RAM address of the next instruction written.
            fun at() = files.overlayRam + p.at + code.size * 2
            // Thumb BL pair to a RAM address.
            fun bl(target: Int) {
                // Thumb BL counts from PC, which is this pair's address plus 4. With at() =
                // 0x02000000 and target 0x02001000, off = 0xFFC, giving 0xF000 then 0xFFFE.
                val off = target - (at() + 4)
                code.add(off shr 12 and 0x7ff or 0xf000)
                code.add(off shr 1 and 0x7ff or 0xf800)
            }
            // This sets r4 = r5 + 0x204. r4 then steps by 4 on each pass while r6 counts 0 to 2,
            // so there is one call pair per starter.
            code.add(0x2481)                                // mov r4, #0x81
            code.add(0x00a4)                                // lsl r4, r4, #2
            code.add(0x192c)                                // add r4, r5, r4
            code.add(0x2600)                                // mov r6, #0
            val loop = code.size
            code.add(0x1c30)                                // mov r0, r6
            bl(p.getSpecies)
            code.add(0x1c02)                                // mov r2, r0
            code.add(0x1c20)                                // mov r0, r4
            code.add(0x1c29)                                // mov r1, r5
            bl(p.makeSprite)
            code.add(0x3404)                                // add r4, #4
            code.add(0x3601)                                // add r6, #1
            code.add(0x2e03)                                // cmp r6, #3
            // The blt offset counts halfwords from its own PC (code.size + 2). With loop = 4 and
            // code.size = 15 the offset is -13, written as 0xDBF3.
            code.add(loop - (code.size + 2) and 0xff or 0xdb00)   // blt loop
            // The nop padding makes the routine fill exactly p.len bytes. The check fails if p.len
            // is odd or the routine is longer.
            while (code.size * 2 < p.len) code.add(0x46c0)  // nop
            check(code.size * 2 == p.len)
            code.forEachIndexed { i, v -> put16(files.overlay, p.at + i * 2, v) }
        }

    }

}
