/*
 * Reads Gen 3 game data straight from ROM bytes through the Gen3Rules interface. Each table
 * address comes from t or, when it is 0, from a ROM scan; construction throws if a required table
 * cannot be found. Every read turns a GBA bus address into a file offset through off(). The lazily
 * built lastMove sets the upper bound for every move lookup. itemTable drives the bag and item
 * queries, and preEvolution lets learnable() walk back through a species' ancestors.
 */
package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.Gen3Text
import com.garromex.app.companion.data.gen3ExperienceTables

/**
 * A [Gen3Rules] read from a Gen 3 ROM's tables ([t], with missing addresses located by
 * [Gen3RomScan]) — dex, names, types, base stats, learnsets, items, evolution line, and the
 * regional dex, all read from the supplied ROM.
 */
class RomGen3Rules(private val rom: RomBytes, private val t: Gen3RomTables) : Gen3Rules {

    companion object {
        private const val TMHM_COUNT = 58
        private const val FIRST_TM = 289        // items 289..346 are TM01..TM50 and HM01..HM08.
        private const val ITEM_ENIGMA_BERRY = 175

        /** Size of one species-info record: base stats at 0..5, types at 6..7, gender ratio
         *  at 16, growth rate at 19, abilities at 22..23. */
        private const val BASE_STATS_SIZE = 28

        private const val SPECIES_SMEARGLE = 235
        private const val MOVE_STRUGGLE = 165
    }

    /** Table addresses missing from [t] are found by scanning the ROM itself. */
    private val speciesNames = t.speciesNames.takeIf { it != 0L } ?: Gen3RomScan.speciesNames(rom.whole)
        ?: error("no species names in the ROM")
    /**
     * Same pattern as speciesNames: an address of 0 means the table must be located by scanning,
     * and a failed scan throws IllegalStateException here, during construction.
     */
    private val moveNames = t.moveNames.takeIf { it != 0L } ?: Gen3RomScan.moveNames(rom.whole)
        ?: error("no move names in the ROM")
    private val battleMoves = t.battleMoves.takeIf { it != 0L } ?: Gen3RomScan.battleMoves(rom.whole)
        ?: error("no gBattleMoves in the ROM")
    private val items = t.items.takeIf { it != 0L } ?: Gen3RomScan.items(rom.whole)
        ?: error("no gItems in the ROM")

    /**
     * Stays null when the scan finds no type-name table.
     */
    override val typeNames: Map<Int, String>? = Gen3TypeNames.find(rom.whole)

    constructor(rom: ByteArray, t: Gen3RomTables) : this(RomBytes(rom), t)

    /**
     * These helpers take ROM bus addresses, not file offsets.
     */
    private fun u8(addr: Long) = rom.u8(off(addr))
    private fun u16a(addr: Long) = rom.u16(off(addr))
    private fun u32a(addr: Long) = rom.u32(off(addr))
    /**
     * Takes a file offset, decodes exactly n bytes of game text and trims the result.
     */
    private fun text(at: Int, n: Int) = Gen3Text.decode(rom.copy(at, n), 0, n).trim()

    override val plainRecords get() = t.plainRecords
    override val nationalCount get() = t.nationalCount
    override val eggSpecies get() = t.eggSpecies
    override val family get() = t.family

    /**
     * Name records are 11 bytes, so species 5 sits at offset +55. Index 0, eggSpecies and higher
     * give null, and so does a blank name.
     */
    override fun speciesName(species: Int): String? =
        if (species in 1..<t.eggSpecies) text(off(speciesNames) + species * 11, 11).takeIf { it.isNotEmpty() } else null

    override fun moveName(move: Int): String? =
        if (move in 1..lastMove) text(off(moveNames) + move * 13, 13).takeIf { it.isNotEmpty() } else null

    /**
     * Unlike the other lookups, this applies no range check to the ability index.
     */
    override fun abilityName(ability: Int): String = text(off(t.abilityNames) + ability * 13, 13)

    /**
     * This table starts at species 1, hence species - 1. A national number outside
     * 1..nationalCount gives null.
     */
    override fun nationalDex(species: Int): Int? =
        if (species in 1..<t.eggSpecies) u16a(t.speciesToNational + (species - 1) * 2L).takeIf { it in 1..nationalCount } else null

    /**
     * Returns a bus address; species 2 maps to speciesInfo + 56.
     */
    private fun info(species: Int) = t.speciesInfo + species.toLong() * BASE_STATS_SIZE

    override fun types(species: Int): IntArray? =
        if (species in 1..<t.eggSpecies) intArrayOf(u8(info(species) + 6), u8(info(species) + 7)) else null

    override fun abilities(species: Int): List<Int> {
        if (species !in 1..<t.eggSpecies) return listOf(0)
        val a = u8(info(species) + 22)
        val sec = u8(info(species) + 23)
        // A zero second ability, or one equal to the first, gives a single-entry list.
        return if (sec == 0 || sec == a) listOf(a) else listOf(a, sec)
    }

    /**
     * Species outside the range get 255.
     */
    override fun genderRatio(species: Int): Int =
        if (species in 1..<t.eggSpecies) u8(info(species) + 16) else 255

    /**
     * Species outside the range get six zero stats.
     */
    override fun baseStats(species: Int): IntArray =
        if (species !in 1..<t.eggSpecies) IntArray(6) else IntArray(6) { u8(info(species) + it) }

    override val lastMove: Int by lazy {
        // The last move with a readable name, PP in 1..64 and accuracy <= 100; the scan ends
        // once more than four entries in a row fail that test.
        var last = 0
        for (m in 1..<512) {
            val name = text(off(moveNames) + m * 13, 13)
            // Battle-move records are 12 bytes: type at +2, accuracy at +3 and PP at +4.
            val mt = battleMoves + m * 12L
            val pp = u8(mt + 4)
            // Rejects names that have no letter or consist only of '?'.
            val named = name.any { it.isLetter() } && name.any { it != '?' }
            if (named && pp in 1..64 && u8(mt + 3) <= 100) {
                last = m
            } else if (m - last > 4) return@lazy last
        }
        last
    }

    override fun moveType(move: Int): Int? =
        if (move in 1..lastMove) u8(battleMoves + move * 12L + 2) else null

    /** PP from the battle-moves table. */
    override fun basePp(move: Int): Int =
        if (move in 1..lastMove) u8(battleMoves + move * 12L + 4) else 0

    /**
     * These are fixed species numbers, not read from the ROM.
     */
    override val wurmpleLine get() = 290..294
    override val shedinja get() = 303
    override val unown get() = 201

    /**
     * The growth-rate byte selects an experience table. An unknown group or level yields 0.
     */
    override fun expForLevel(species: Int, level: Int): Long {
        if (species !in 1..<t.eggSpecies) return 0
        val group = u8(info(species) + 19)
        return gen3ExperienceTables.getOrNull(group)?.getOrNull(level)?.toLong() ?: 0L
    }

    /** Regional dex membership: the ROM's regional order table, or national numbers
     *  1..regionalCount (151 when unset) if there is no such table. */
    override fun inRegionalDex(species: Int) = nationalDex(species) in regional

    /**
     * With no order table, regionalCount (or 151 when it is 0) gives national numbers 1..n.
     * Otherwise the set holds the first regionalCount u16 entries of the order table.
     */
    private val regional: Set<Int> by lazy {
        if (t.regionalOrder == 0L) {
            (1..(t.regionalCount.takeIf { it > 0 } ?: 151)).toSet()
        } else (0..<t.regionalCount).map { u16a(t.regionalOrder + it * 2L) }.toSet()
    }

    /**
     * With no id field, records count while their pocket byte maps to a pocket. With an id field,
     * the id must equal the index. Id 0 keeps a slot but stores null unless the record has a
     * pocket and a readable name. Index 0 may be a null slot, and any other mismatch ends the
     * table.
     */
    private val itemTable: List<Item?> by lazy {
        fun item(at: Long, layout: ItemLayout, pocket: BagPocket?) =
            Item(text(off(at), layout.nameLength), pocket)

        val list = ArrayList<Item?>()
        for (i in 0..<2048) {
            val layout = t.itemLayout
            val at = items + layout.size * i
            // Stops before a record would run past the end of the ROM.
            if (off(at) + layout.size > rom.size) break
            val pocket = layout.pockets[u8(at + layout.pocketOff)]
            if (layout.idOff < 0) {
                if (pocket != null) list.add(item(at, layout, pocket))
                else if (i == 0) list.add(null) else break
            } else {
                val id = u16a(at + layout.idOff)
                if (id == i) list.add(item(at, layout, pocket))
                else if (id == 0) list.add(item(at, layout, pocket).takeIf { i > 0 && pocket != null && it.name.any { c -> c != '?' } })
                else if (i == 0) list.add(null) else break
            }
        }
        // Trims trailing null slots so the size reflects the last real item.
        while (list.isNotEmpty() && list.last() == null) list.removeAt(list.size - 1)
        list
    }

    private val tmMoves: IntArray by lazy {
        // Reads 58 u16 move numbers, one for each TM/HM in item order.
        IntArray(TMHM_COUNT) { u16a(t.tmhmMoves + it * 2L) }
    }

    /**
     * Skips index 0, the Enigma Berry, the key pocket and names made only of '?'.
     */
    override fun bagItems(pocket: BagPocket): List<Int> = (1..<itemTable.size).filter {
        it != ITEM_ENIGMA_BERRY && itemTable[it]?.pocket == pocket &&
            pocket != BagPocket.KEY && itemTable[it]?.name?.any { c -> c != '?' } == true
    }

    /**
     * Key items and item 0 report no pocket.
     */
    override fun pocketOf(item: Int): BagPocket? =
        itemTable.getOrNull(item)?.pocket?.takeIf { item > 0 && it != BagPocket.KEY }

    override infix fun isHm(item: Int) = item in 339..346
    override fun isMail(item: Int) = Gen3Legal.isMail(item)
    /**
     * Item 289 maps to index 0 and item 346 to index 57; any other item, or a move beyond
     * lastMove, gives null.
     */
    override fun tmHmMove(item: Int): Int? = tmMoves.getOrNull(item - FIRST_TM)?.takeIf { it in 1..lastMove }
    override fun itemName(item: Int): String? = itemTable.getOrNull(item)?.name?.takeIf { item > 0 && it.isNotEmpty() }

    /** The pre-evolution of each species from the ROM's evolution table (built once, lazily). */
    private val preEvolution: IntArray by lazy {
        // Index is the target species and 0 means no pre-evolution. Records are 8 bytes, with the
        // method at +0 (0 means empty) and the target at +4. The first source found wins.
        val prev = IntArray(t.eggSpecies + 1)
        for (s in 1..<t.eggSpecies) {
            for (slot in 0..<t.evosPerMon) {
                val base = t.evolutions + (s * t.evosPerMon + slot) * 8L
                if (u16a(base) != 0) u16a(base + 4).let { tgt -> if (tgt in 1..<t.eggSpecies && prev[tgt] == 0) prev[tgt] = s }
            }
        }
        prev
    }

    override fun learnable(species: Int, level: Int): Set<Int> {
        // Smeargle gets every move except Struggle, at any level.
        if (species == SPECIES_SMEARGLE) return (1..lastMove).filter { it != MOVE_STRUGGLE }.toSet()
        val moves = HashSet<Int>()
        var s = species
        // Covers up to four generations. Once s leaves the range, for example at 0, the remaining
        // iterations do nothing.
        repeat(4) {                                      // the species and its ancestors
            if (s !in 1..<t.eggSpecies) return@repeat
            // Each learnset entry is a u16 with the level in the top 7 bits and the move in the
            // low 9, so 0x0A21 means move 33 at level 5. 0xFFFF ends the list, reading stops after
            // 64 entries, and the pointer must stay inside the mapped ROM.
            var p = u32a(t.learnsets + s * 4L)
            var entries = 0
            while (p in 0x08000000L..<0x08000000L + rom.size && entries++ < 64) {
                val e = u16a(p); if (e == 0xFFFF) break
                if (e ushr 9 <= level) (e and 0x1FF).let { if (it in 1..lastMove) moves.add(it) }
                p += 2
            }
            // Two u32 words form a 64-bit mask in which bit b means TM/HM slot b.
            val tm = u32a(t.tmhmLearnsets + s * 8L) or (u32a(t.tmhmLearnsets + s * 8L + 4) shl 32)
            for (b in 0..<TMHM_COUNT) if ((tm ushr b) and 1L == 1L) tmMoves[b].let { if (it in 1..lastMove) moves.add(it) }
            // Moves to the pre-evolution, where 0 stops the walk.
            s = preEvolution[s]
        }
        return moves
    }

    private class Item(val name: String, val pocket: BagPocket?)

    /** ROM addresses are mapped at 0x08000000. */
    private fun off(addr: Long) = (addr - 0x08000000L).toInt()
}
