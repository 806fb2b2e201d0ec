/*
 * Reads species, move, item, evolution and learnset data out of a GBA ROM image to answer the
 * `Gen3Rules` queries, using the table addresses held in `t`. Each ROM address is turned into a
 * byte offset by subtracting the 0x08000000 mapping base. Derived tables are built lazily on first
 * use and then cached: `lastMove`, the item list, evolutions, pre-evolutions, trade evolutions and
 * the regional set. `learnable` depends on `preEvolution`, which in turn depends on `evolutions`,
 * and every move lookup is bounded by `lastMove`. Most lookups answer null, 0 or an empty value
 * for ids outside their table.
 */
package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.Gen3Text

class CfruGen3Rules(
    private val rom: RomBytes,
    private val t: CfruTables,
) : Gen3Rules {

    /**
     * Wraps a raw byte array so callers need not build `RomBytes` themselves.
     */
    constructor(rom: ByteArray, t: CfruTables) : this(RomBytes(rom), t)

    // Bounds-guarded reads at GBA ROM addresses (ROM is mapped at 0x08000000).
    private fun inRom(addr: Long, n: Int = 1) =
        addr >= 0x08000000L && addr + n <= rom.size + 0x08000000L
    private fun off(addr: Long) = (addr - 0x08000000L).toInt()
    private fun u8(addr: Long) = rom.u8(off(addr))
    private fun u16a(addr: Long) = rom.u16(off(addr))
    private fun u32a(addr: Long) = rom.u32(off(addr))
    /**
     * Returns "" when the n-byte field would run past the ROM end, so name checks on that result
     * fail instead of throwing.
     */
    private fun text(addr: Long, n: Int) =
        if (inRom(addr, n)) Gen3Text.decode(rom.copy(off(addr), n), 0, n).trim()
        else ""

    /**
     * Species 0 and any id at or above `speciesCount` are rejected; this is the guard that most
     * per-species lookups rely on.
     */
    private fun isSpecies(s: Int) = s in 1 until t.speciesCount

    override val typeNames: Map<Int, String>? = Gen3TypeNames.find(rom.whole)
    override val family: String get() = t.family
    // Last move with a readable name and a nonzero base PP.
    override val lastMove: Int by lazy {
        // Move records are 12 bytes with base PP at byte 4, and names are 13 bytes. The scan stops
        // at the first move whose name is all '?' or whose PP is 0. If move 355 is the first to
        // fail, the result is 354.
        var m = 1; val max = minOf(1023, t.lastNamedMove)
        while (m <= max && text(t.moveNames + m.toLong() * 13, 13).any { it != '?' } &&
            u8(t.battleMoves + m.toLong() * 12 + 4) != 0) m++
        m - 1
    }

    override val eggSpecies get() = t.speciesCount
    override val nationalCount get() = t.nationalCount
    override fun speciesName(species: Int): String? =
        if (isSpecies(species)) text(t.speciesNames + species.toLong() * 11, 11)
            .takeIf { !it.all { c -> c == '?' } } else null
    override fun moveName(move: Int): String? =
        if (move !in 1..lastMove) null else text(t.moveNames + move.toLong() * 13, 13).takeIf { it.isNotEmpty() }
    override fun basePp(move: Int) = if (move !in 1..lastMove) 0 else u8(t.battleMoves + move.toLong() * 12 + 4)

    // ---- Items ----
    private class Item(val name: String, val pocket: BagPocket?)
    // Pockets are mapped through `ItemLayout.FIRERED`; a pocket value above 5 marks the end of the table.
    private val itemTable: List<Item> by lazy {
        val out = ArrayList<Item>()
        // Item records are 44 bytes, with a 14-byte name at offset 0 and a pocket code at offset
        // 26. The scan ends at the ROM end, at the first pocket code above 5, or after 2048
        // entries.
        for (i in 0 until 2048) {
            val e = t.items + i * 44L
            if (!inRom(e, 44)) break
            if (u8(e + 26) > 5) break
            out.add(Item(text(e, 14), ItemLayout.FIRERED.pockets[u8(e + 26)]))
        }
        while (out.isNotEmpty() && out.last() == null) out.removeAt(out.size - 1)
        out
    }

    // Entries outside the ROM, with no method, or targeting a non-species are dropped.
    private class Evo(val method: Int, val param: Int, val target: Int)
    private val evolutions: Array<List<Evo>> by lazy {
        /**
         * Each species has 16 evolution slots of 8 bytes, holding method, parameter and target as
         * 16-bit values at offsets 0, 2 and 4. Species 0 has none.
         */
        Array(t.speciesCount) { from ->
            if (from == 0) emptyList()
            else (0 until 16)
                .mapNotNull { s ->
                    val e = t.evolutions + (from.toLong() * 16 + s) * 8
                    if (!inRom(e, 8)) null
                    else Evo(u16a(e), u16a(e + 2), u16a(e + 4))
                        .takeIf { it.method != 0 && isSpecies(it.target) }
                }
        }
    }
    private val preEvolution: IntArray by lazy {
        // `evolutions` is walked in ascending species order, so the lowest-id pre-evolution wins.
        val pre = IntArray(t.speciesCount)
        for ((from, es) in evolutions.withIndex()) for (e in es)
            if (pre[e.target] == 0) pre[e.target] = from
        pre
    }
    override val tradeEvolutions: List<TradeEvolution> by lazy {
        evolutions.withIndex().flatMap { (from, es) ->
            es.filter { it.method == 5 || it.method == 6 }.map {
                TradeEvolution(from, if (it.method == 6) it.param else 0, it.target)
            }
        }
    }

    private val regional: Set<Int>? by lazy {
        // A zero address means no explicit list exists, and `inRegionalDex` then falls back to
        // national numbers.
        if (t.regionalSpecies == 0L) null
        else (0 until t.regionalCount).mapTo(HashSet()) { u16a(t.regionalSpecies + it.toLong() * 2) }
    }

    // ---- species fields ----
    private fun info(s: Int) = t.speciesInfo + s.toLong() * 28
    override fun types(species: Int) =
        if (isSpecies(species)) intArrayOf(u8(info(species) + 6), u8(info(species) + 7)) else null
    override fun moveType(move: Int) =
        if (move !in 1..lastMove) null else u8(t.battleMoves + move.toLong() * 12 + 2)
    override fun nationalDex(species: Int): Int? =
        if (!isSpecies(species)) null
        else u16a(t.speciesToNational + (species - 1).toLong() * 2).takeIf { it in 1..t.nationalCount }
    override fun abilities(species: Int): List<Int> {
        if (!isSpecies(species)) return listOf(0)
        val a1 = u8(info(species) + 22); val a2 = u8(info(species) + 23).let { if (it == 0) a1 else it }
        val hid = u8(info(species) + 26)
        // An empty second slot repeats the first; a duplicate collapses only when there is no hidden ability.
        return if (hid != 0) listOf(a1, a2, hid) else if (a2 == a1) listOf(a1) else listOf(a1, a2)
    }
    override fun genderRatio(species: Int) = if (isSpecies(species)) u8(info(species) + 16) else 255
    override fun baseStats(species: Int) =
        if (isSpecies(species)) IntArray(6) { u8(info(species) + it) } else IntArray(6)
    override fun expForLevel(species: Int, level: Int): Long {
        if (!isSpecies(species) || level !in 0..100) return 0
        val g = u8(info(species) + 19)
        // Each growth group 0..5 has 256 four-byte entries. Group 2 at level 50 reads entry
        // 2*256+50.
        return if (g <= 5) u32a(t.expTables + (g.toLong() * 256 + level) * 4) else 0
    }

    override val wurmpleLine: IntRange get() = 265..269

    // ---- learnsets (level-up and TM/HM, including those of pre-evolutions) ----
    override fun learnable(species: Int, level: Int): Set<Int> {
        val out = HashSet<Int>()
        var s = species
        var pre = 0
        // Visits the species and then up to three pre-evolutions. The walk ends early once
        // `preEvolution` gives 0.
        while (isSpecies(s) && pre++ < 4) {
            val lp = u32a(t.learnsets + s.toLong() * 4)
            // Level-up entries are 3 bytes: a 16-bit move, then a level byte, with a level of 255
            // ending the list. Only moves learned at or below `level` are added.
            if (inRom(lp)) for (i in 0 until 128) {
                val e = lp + i.toLong() * 3
                if (!inRom(e, 3)) break
                val v = u8(e + 2)
                if (v == 255) break
                if (v <= level && u16a(e) in 1..lastMove) out.add(u16a(e))
            }
            val bm = t.tmhmLearnsets + s.toLong() * 16
            // The 16-byte bitfield has one bit per machine, covering `tms` TMs followed by 8 HMs.
            // Bit m is byte m/8, bit m%8, and it indexes `tmMoves` in the same order.
            if (inRom(bm, 16)) for (m in 0 until t.tms + 8) if ((u8(bm + m / 8) shr (m % 8)) and 1 == 1) {
                val mv = u16a(t.tmMoves + m * 2L); if (mv in 1..lastMove) out.add(mv)
            }
            s = preEvolution[s] // continue with the pre-evolution
        }
        return out
    }

    override fun inRegionalDex(species: Int): Boolean {
        regional?.let { return species in it }
        // Without an explicit set, a species is regional if its national number is at most
        // `regionalByNumber`. When that value is not set, any species with a national number
        // counts.
        return if (t.regionalByNumber > 0) nationalDex(species)?.let { it <= t.regionalByNumber } == true
        else nationalDex(species) != null
    }

    override fun itemName(item: Int): String? = item(item)?.name
    private fun item(item: Int): Item? {
        // Ids outside the table, id 0, and blank or all-'?' names give null.
        val it = itemTable.getOrNull(item)
        return if (item <= 0 || it == null || it.name.isEmpty()) null else it.takeIf { it.name.any { c -> c != '?' } }
    }

    override fun isMail(item: Int) = item(item)?.name?.endsWith("Mail") == true
    override fun bagItems(pocket: BagPocket) =
        if (pocket == BagPocket.KEY) emptyList()
        else itemTable.indices.filter { (item(it)?.pocket == pocket) && it != ITEM_ENIGMA_BERRY }
    override fun pocketOf(item: Int): BagPocket? = item(item)?.pocket?.takeIf { it != BagPocket.KEY }
    private fun machine(item: Int): Int? {
        // The machine number comes from the item name ("TM01", "HM08"); the result indexes the TM/HM move table.
        val it = item(item) ?: return null
        if (it.pocket != BagPocket.TMHM) return null
        val n = it.name.drop(2).toIntOrNull() ?: return null
        return when {
            // "TM05" gives index 4. "HM03" gives `tms + 2` and, like every HM, must be numbered
            // 1..8.
            it.name.startsWith("TM") -> (n - 1).takeIf { v -> v in 0 until t.tms }
            it.name.startsWith("HM") -> (t.tms + n - 1).takeIf { _ -> n in 1..8 }
            else -> null
        }
    }
    override fun tmHmMove(item: Int): Int? =
        machine(item)?.let { u16a(t.tmMoves + it.toLong() * 2) }?.takeIf { it in 1..lastMove }
    override fun isHm(item: Int) = item(item)?.pocket == BagPocket.TMHM && item(item)!!.name.startsWith("HM")

    /**
     * The ability id is not range-checked here; only the `text` bound applies.
     */
    override fun abilityName(ability: Int): String =
        text(t.abilityNames + ability.toLong() * t.abilityNameLength, t.abilityNameLength)

    override val hiddenAbilityBit: Boolean get() = true
    override val plainRecords: Boolean get() = true
    override val shedinja: Int get() = 303
    override val unown: Int get() = 201

    private companion object {
        const val ITEM_ENIGMA_BERRY = 175
    }
}
