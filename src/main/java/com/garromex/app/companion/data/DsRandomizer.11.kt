package com.garromex.app.companion.data

/** Randomizer for the Nintendo DS games (Generations IV and V). */
object DsRandomizer {

    class SpritePatch(val at: Int, val len: Int, val getSpecies: Int, val makeSprite: Int)

    /** Species lookups in the given sets, plus trainer teams and a [RandomizedGuide]. */
    class Shuffle(val game: Game, private val sets: List<ByteArray>,
        private val teams: Map<Int, List<TrainerMon>>, items: Map<Int, Int> = emptyMap(),
        gifts: Map<Int, Int> = emptyMap(),
    ) {
        val guide = RandomizedGuide(items, null, gifts, true)
        /** Species stored at [offset] of set [set], or null when the set or offset is out of range. */
        fun speciesAt(set: Int, offset: Int): Int? {
            val bytes = sets.getOrNull(set) ?: return null
            return when {
                // Gen V keeps the species in the low 11 bits and HeartGold/SoulSilver in the low
                // 10; for example, 0x0819 and 0x7FF gives 25. Other Gen IV sets store a full
                // 32-bit value.
                game.gen == 5 -> if (offset + 2 > bytes.size) null else u16(bytes, offset) and 0x7FF
                game.hgss -> if (offset + 2 > bytes.size) null else u16(bytes, offset) and 0x3FF
                else -> if (offset + 4 > bytes.size) null else u32(bytes, offset)
            }
        }

        fun gen5Species(set: Int, block: Int, slot: Int): Int? {
            val bytes = sets.getOrNull(set) ?: return null
            // Sets are read as 232-byte blocks. A set with only one block answers every block
            // request from block 0.
            val blocks = bytes.size / 232; if (blocks == 0) return null
            val want = if (blocks == 1) 0 else block
            // For example, block 1, slot 2 reads offset 232 + 8 + 8 = 248.
            return speciesAt(set, want * 232 + 8 + slot * 4)
        }

        fun team(trainer: Int): List<TrainerMon>? = teams[trainer]
    }

    class StarterScripts(val path: String, val sites: List<StarterSite>)

    class StarterSite(val member: Int, val offset: Int, val which: Int)

    /** @param path file holding the species-name table (not used for [hgss]);
     *  @param bank message bank with the starter lines;
     *  @param lines message ids in that bank;
     *  @param names the species-name table;
     *  @param inBall lines where the species name stands before " is" (only [hgss]);
     *  @param hgss HeartGold/SoulSilver text layout, see [Run.heartGoldText]. */
    class StarterText(
        val path: String, val bank: Int, val lines: List<Int>,
        val names: Int, val inBall: List<Int> = emptyList(), val hgss: Boolean = false,
    )

    private class Run(private val cart: Cart, private val game: Game, private val files: Files,
        private val options: RomRandomizer.Options, private val all: List<Int>,
        private val picker: SpeciesPicker,
    ) {
        private var rivalPlan: Map<Int, Pair<Int, Int>> = emptyMap()

        fun starterText(t: StarterText, three: List<Int>) {
            if (t.hgss) { heartGoldText(t, three); return }
            val msg = files.msg!!
            val narc = Narc(msg)
            val data = cart.file(cart.fileId(t.path))
            val names = Narc(data).member(t.names)
            val bank = narc.member(t.bank)
            t.lines.forEachIndexed { i, line ->
                val ids = Gen4Text.codes(bank, line)
                // first "!" outside the 0xFFFE control sequences
                var bang = 0
                while (true) {
                    if (bang >= ids.size) { bang = -1; break }
                    // A control sequence is 0xFFFE, a type, a count, then count arguments, so it
                    // is skipped as count + 3 codes. A truncated one skips 3.
                    if (ids[bang] == 0xFFFE) { bang += ids.getOrElse(bang + 2) { 0 } + 3; continue }
                    if (Gen4Text.charOf(ids[bang]) == "!") break
                    bang++
                }
                // This also fails when "!" is the first code, because the line would keep no text
                // of its own.
                check(bang > 0) { "no ! in line $line" }
                val newName = Gen4Text.codes(names, three[i]).takeWhile { it != 0xFFFF }
                // Everything before the "!" is replaced by the new name, and the terminator is
                // dropped.
                Gen4Text.rewrite(bank, line, (newName + ids.drop(bang).takeWhile { it != 0xFFFF }).toIntArray())
            }
            bank.copyInto(files.msg, narc.start(t.bank))
        }

        /** HeartGold/SoulSilver starter text: in [StarterText.lines] the name follows the text up
         *  to the first 0xFFFE token and is closed by the line's last plain character; in
         *  [StarterText.inBall] the name is everything before " is". */
        fun heartGoldText(t: StarterText, three: List<Int>) {
            val msg = files.msg!!
            val narc = Narc(msg)
            val names = narc.member(t.names)
            val bank = narc.member(t.bank)
            t.lines.forEachIndexed { i, line ->
                val ids = Gen4Text.codes(bank, line)
                // The name position is the first 0xFFFE token. A line that opens with that token
                // is rejected.
                val tokEnd = ids.indexOf(0xFFFE); check(tokEnd > 0) { "no name in line $line" }
                // This throws on a line with no plain characters.
                val suffix = plainCodes(ids).last() // last plain character of the line
                val newName = Gen4Text.codes(names, three[i]).takeWhile { it != 0xFFFF }
                Gen4Text.rewrite(bank, line,
                    (ids.take(tokEnd) + newName + suffix).toIntArray())
            }
            t.inBall.forEachIndexed { i, line ->
                val spec = plainCodes(Gen4Text.codes(bank, line))
                // the species name ends where " is" begins
                val start = (0 until spec.size - 2).first {
                    Gen4Text.charOf(spec[it]) == " " &&
                        Gen4Text.charOf(spec[it + 1]) == "i" && Gen4Text.charOf(spec[it + 2]) == "s"
                }
                val newName = Gen4Text.codes(names, three[i]).takeWhile { it != 0xFFFF }
                // The rebuilt line keeps only the plain codes after the name, so control sequences
                // in that part are lost.
                Gen4Text.rewrite(bank, line, (newName + spec.drop(start)).toIntArray())
            }
            bank.copyInto(files.msg, narc.start(t.bank))
        }

        /** The plain character codes of a line: stops at the 0xFFFF terminator and skips the
         *  0xFFFE control sequences. */
        private fun plainCodes(ids: IntArray): List<Int> {
            val out = ArrayList<Int>()
            var j = 0
            while (j < ids.size) {
                when (ids[j]) {
                    0xFFFF -> break
                    // For example, a sequence with count 2 skips 5 codes.
                    0xFFFE -> j += 2 + (ids.getOrElse(j + 2) { 0 }) + 1 // <FFFE type count args…> skipped
                    else -> { out.add(ids[j]); j++ }
                }
            }
            return out
        }

        // ---------- Wild ----------

        fun wild() {
            if (options.wild == RomRandomizer.Wild.OFF) return
            val global =
                if (options.wild == RomRandomizer.Wild.GLOBAL) {
                    // Each species gets a distinct replacement until the pool runs out. After
                    // that, draws come from the full pool again.
                    val left = pool.toMutableList()
                    all.associateWith {
                        val p = picker.pick(it, wild = true, drawFrom = left.ifEmpty { pool })
                        left.remove(p); p
                    }
                } else emptyMap()
            var groupTemp = HashMap<Pair<Int, SpeciesPicker.Habitat>, Int>() // per_area cache per group
            var usedTemp = HashSet<Int>()                         // no_duplicates this group
            var curGroup = -1
            val encNarc = Narc(files.enc)
            val z =
                if (options.zones == RomRandomizer.Zones.OFF) emptyMap()
                else picker.zones(zoneAreas(game, files, encNarc), options.zones, game.gen)
            encounterSites(game.gen, encNarc, { r, p, slot ->
                if (r != curGroup) { curGroup = r; groupTemp = HashMap(); usedTemp = HashSet() }
                // Slot kind 4 holds the species as a 32-bit value; the others are 16-bit.
                val w32 = slot == 4
                val dex = if (w32) u32(files.enc, p) else u16(files.enc, p)
                val mask = speciesMask(game.gen); val stock = dex and mask
                // Empty or out-of-range slots are left as they are.
                if (stock < 1 || stock > game.speciesCount) return@encounterSites
                val rel = p - encNarc.start(r)
                val hab = habitatAt(game.gen, game.hgss, rel)
                val zn = z[r]
                val zneed = zn?.let { picker.zoneNeed(it, hab == SpeciesPicker.Habitat.WATER, game.gen) }
                // When a zone need applies, the habitat type filter is replaced by LAND.
                val h = if (options.habitats && zneed == null) hab else SpeciesPicker.Habitat.LAND
                val drawFrom = if (options.noDuplicates) usedTemp else emptySet()
                val pick = when (options.wild) {
                    RomRandomizer.Wild.RANDOM -> picker.pick(stock, drawFrom, wild = true, typeFilter = h.types(game.gen), zoneNeed = zneed)
                    // Keyed by the original species and habitat, so within one group the same
                    // stock species always maps to the same pick.
                    RomRandomizer.Wild.PER_AREA -> groupTemp.getOrPut(stock to h) { picker.pick(stock, drawFrom, wild = true, typeFilter = h.types(game.gen), zoneNeed = zneed) }
                    else -> global.getValue(stock)
                }
                // remembered for the no-duplicates option
                usedTemp.add(pick)
                if (w32) put32(files.enc, p, pick) else put16(files.enc, p, pick)
            }, game.hgss)
        }

        // ---------- Trainers ----------

        /** Randomizes trainer parties; boss classes draw from the theme types of [SpeciesPicker.themes]. */
        fun trainers() {
            val themeSets = ArrayList<Int>(PokeType.entries.size)
            // Every type needs an id in this generation, or the !! throws.
            for (it in PokeType.entries) themeSets.add(it.id(game.gen)!!)
            val hostsByClass = LinkedHashMap<Int, MutableList<Int>>()
            // The first pass only collects the species each boss class uses, so themes are chosen
            // before any team changes.
            files.trainerMonsOf(Narc(files.parties)) { t, monAt, _ -> val trClass = files.trainerClass(t); if (trClass in game.bossClasses) hostsByClass.getOrPut(trClass){ArrayList()}.add(u16(files.parties, monAt + 4) and speciesMask(game.gen)) }
            val themes = picker.themes(hostsByClass, options.bossTypes, themeSets)
            files.trainerMonsOf(Narc(files.parties)) { t, monAt, moveAt ->
                val specAt = monAt + 4
                val spec = u16(files.parties, specAt) and speciesMask(game.gen)
                if (spec < 1 || spec > game.speciesCount) return@trainerMonsOf
                // Rows already planned for the rival are not redrawn.
                if (monAt in rivalPlan) return@trainerMonsOf // rival row already written
                val theme = themes[files.trainerClass(t)]
                val pick = picker.pick(
                    spec,
                    keepType = options.trainersKeepType,
                    typeFilter = theme?.let{setOf(it)},
                )
                put16(files.parties, specAt, pick)
                // Gen V clears the 16-bit field that follows the species.
                if (game.gen == 5) put16(files.parties, monAt + 6, 0)
                if (moveAt >= 0) {
                    // The byte at monAt + 2 is read as the level for the new move set.
                    val mons = movesAt(pick, files.parties[monAt + 2].toInt() and 0xFF)
                    // Fewer than four known moves leave the remaining slots at 0.
                    repeat(4) { put16(files.parties, moveAt + it * 2, mons.getOrElse(it) { 0 }) }
                }
            }
        }

        // ---------- Learnsets ----------

        /** The last four moves [species] knows at [level]. */
        fun movesAt(species: Int, level: Int): List<Int> = knownAt(species, level).takeLast(4)

        /** Moves learned up to [level], in learnset order without repeats (Gen V: 16-bit move +
         *  16-bit level; Gen IV: move in the low 9 bits, level above). */
        fun knownAt(species: Int, level: Int): List<Int> {
            val bytes = learn.member(species)
            val known = ArrayList<Int>()
            val step = if (game.gen == 5) 4 else 2
            var at = 0
            // Stops at 0xFFFF or at the first entry above level, so entries are taken to be in
            // ascending level order. For example, the Gen IV value 0x1421 is move 33 at level 10.
            while (at + step <= bytes.size && u16(bytes, at) != 0xFFFF) {
                val move = if (game.gen == 5) u16(bytes, at) else u16(bytes, at) and 0x1FF
                val learnedAt = if (game.gen == 5) u16(bytes, at + 2) else u16(bytes, at) shr 9
                if (learnedAt > level) break
                // A repeated move keeps its first position.
                if (move !in known) known.add(move)
                at += step
            }
            return known
        }
    }
}
