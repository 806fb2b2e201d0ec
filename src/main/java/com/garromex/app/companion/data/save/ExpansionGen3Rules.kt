/*
 * Maps species, move, item, ability, experience and evolution lookups onto tables inside a GBA ROM
 * image, using the offsets and strides held in the ExpansionTables value. Every ROM address passes
 * through inRom and off, which subtract the 0x08000000 mapping base before reading bytes. Item,
 * evolution, pre-evolution, trade and regional data are scanned once, lazily, on first use and
 * then cached. Evolutions feed preEvolution, and learnable walks that back-link chain. Move and
 * item validity depend on the lastMove and itemTable scans, which stop at the first unnamed entry.
 */
package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.Gen3Text
import com.garromex.app.companion.data.gen3ExperienceTables

/**
 * Reads game data through the tables [ExpansionTables] points at, in a ROM held as [RomBytes].
 *
 * Addresses are GBA ROM addresses, based at `0x08000000`.
 */
class ExpansionGen3Rules(
    private val rom: RomBytes,
    private val t: ExpansionTables,
) : Gen3Rules {

    /**
     * Wraps a raw byte array in RomBytes so callers can pass the image directly.
     */
    constructor(rom: ByteArray, t: ExpansionTables) : this(RomBytes(rom), t)

    /**
     * Looked up once over the whole image when the object is built; the result is nullable.
     */
    override val typeNames: Map<Int, String>? = Gen3TypeNames.find(rom.whole)

    override val family: String get() = t.family
    override val shedinja get() = 292
    override val unown get() = 201
    override val eggSpecies get() = t.speciesCount

    override val packedRecords get() = true
    override val plainRecords get() = t.plain
    override val abilityFromPersonality get() = false

    /**
     * True only for addresses in [RAW, RAW + size); an address below the base or at the end is
     * rejected.
     */
    private fun inRom(addr: Long) = addr >= RAW + 0 && addr < RAW + rom.size
    private fun u8(addr: Long) = rom.u8(off(addr))
    private fun u16a(addr: Long) = rom.u16(off(addr))
    private fun u32a(addr: Long) = rom.u32(off(addr))
    /**
     * Converts a mapped address to an array offset, e.g. 0x08000010 gives 16.
     */
    private fun off(addr: Long) = (addr - RAW).toInt()

    /**
     * Copies exactly n bytes, decodes them and trims the result, so an all-padding name comes back
     * empty.
     */
    private fun text(addr: Long, n: Int) =
        Gen3Text.decode(rom.copy(off(addr), n), 0, n).trim()

    /**
     * Each species record sits at speciesInfo plus species times speciesStride.
     */
    private fun info(s: Int) = t.speciesInfo + s.toLong() * t.speciesStride
    /**
     * Excludes species 0 and any value at or above speciesCount.
     */
    private fun isSpecies(s: Int) = s in 1 until t.speciesCount

    override val nationalCount get() = t.nationalCount

    // ── Names and the records about a species ────────────────────────────────────

    override fun speciesName(species: Int): String? =
        if (!isSpecies(species)) null else text(info(species) + t.nameOff, t.nameLength).ifEmpty { null }

    /**
     * The two type bytes sit at offsets 6 and 7 of the species record.
     */
    override fun types(species: Int): IntArray? =
        if (!isSpecies(species)) null else intArrayOf(
            u8(info(species) + 6).toInt(),
            u8(info(species) + 7).toInt(),
        )

    /** Three `u16`s: two abilities and a hidden one; an empty second slot repeats the first. */
    override fun abilities(species: Int): List<Int> {
        // Out-of-range species yield a single ability 0 rather than an empty list.
        if (!isSpecies(species)) return listOf(0)
        val pair = IntArray(3) { u16a(info(species) + t.abilitiesOff + it * 2L) }
        // hidden is only returned when the third slot is non-zero, so it is then always pair[2].
        val hidden = if (pair[2] != 0) pair[2] else pair[1]
        // [10,0,0] gives [10]; [10,20,0] gives [10,20]; distinct collapses [10,10,0] to [10].
        val regular = listOf(pair[0], if (pair[1] != 0) pair[1] else pair[0]).distinct()
        // With a hidden ability the list always has three entries: [10,0,30] gives [10,10,30].
        if (pair[2] != 0) return listOf(pair[0], pair[1].takeIf { it != 0 } ?: pair[0], hidden)
        return regular
    }

    /**
     * Invalid species report 255.
     */
    override fun genderRatio(species: Int): Int =
        if (!isSpecies(species)) 255 else u8(info(species) + t.genderOff).toInt()

    /**
     * The first six bytes of the record are the base stats, in stored order.
     */
    override fun baseStats(species: Int): IntArray =
        if (!isSpecies(species)) IntArray(6) else IntArray(6) { u8(info(species) + it).toInt() }

    override fun nationalDex(species: Int): Int? {
        if (!isSpecies(species)) return null
        // A stored number outside 1..nationalCount is reported as null.
        return u16a(info(species) + t.natDexOff).takeIf { it in 1..t.nationalCount }
    }

    // ── Moves ────────────────────────────────────────────────────────────────────

    /** The last move before the first one without a name in ROM. */
    override val lastMove: Int by lazy {
        // Each move record begins with a 32-bit name pointer; the scan stops at the first pointer
        // whose 16 bytes are not all inside the ROM or whose name decodes empty.
        var last = 0
        for (i in 1 until 2048) {
            val name = u32a(t.moves + i.toLong() * t.moveStride)
            if (!inRom(name + 16) || text(name, 16).isEmpty()) break
            last = i
        }
        last
    }

    override fun moveName(move: Int): String? =
        if (move !in 1..lastMove) null else text(u32a(t.moves + move.toLong() * t.moveStride), 16).ifEmpty { null }

    /**
     * PP is one byte at movePpOff inside the same stride-sized move record.
     */
    override fun basePp(move: Int): Int =
        if (move !in 1..lastMove) 0 else u8(t.moves + move.toLong() * t.moveStride + t.movePpOff).toInt()

    // ── The bag ──────────────────────────────────────────────────────────────────

    private class Item(val name: String, val pocket: BagPocket?)

    /**
     * The list index equals the item id. Entry 0 is kept even when unnamed, so later ids line up,
     * and the scan ends at the first later empty name or at a record that runs past the ROM.
     */
    private val itemTable: List<Item> by lazy {
        val out = ArrayList<Item>()
        for (id in 0 until 2048) {
            val rec = t.items + id.toLong() * t.itemStride
            if (!inRom(rec + t.itemStride)) break
            // itemNamePtr selects an inline name or a 32-bit pointer to one; an out-of-ROM pointer
            // gives an empty name.
            val name = if (!t.itemNamePtr) {
                text(rec, t.itemNameLength)
            } else {
                val at = u32a(rec)
                if (inRom(at + t.itemNameLength)) text(at, t.itemNameLength) else ""
            }
            if (id > 0 && name.isEmpty()) break
            // For example, a pocket byte of 0x30 with shift 4 gives 3. The value is looked up in
            // pocketIds when present; otherwise it is matched against BagPocket ids.
            val p = u8(rec + t.itemPocketOff).toInt() shr t.itemPocketShift
            out.add(Item(name, t.pocketIds?.get(p) ?: BagPocket.entries.firstOrNull { it.id == p && t.pocketIds == null }))
        }
        out
    }

    /**
     * Rejects id 0, empty names and names made only of '?' characters.
     */
    private fun realItem(item: Int): Item? = itemTable.getOrNull(item)?.takeIf {
        item > 0 && it.name.isNotEmpty() && it.name.any { ch -> ch != '?' }
    }

    override fun itemName(item: Int): String? = realItem(item)?.name
    override fun isMail(item: Int): Boolean = realItem(item)?.name?.endsWith(" Mail", ignoreCase = true) == true

    /**
     * The key pocket is never listed. Other pockets scan every table index.
     */
    override fun bagItems(pocket: BagPocket): List<Int> =
        if (pocket == BagPocket.KEY) emptyList()
        else itemTable.indices.filter { realItem(it)?.pocket == pocket }

    /**
     * Key items report no pocket.
     */
    override fun pocketOf(item: Int): BagPocket? = realItem(item)?.pocket.takeIf { it != BagPocket.KEY }

    override fun tmHmMove(item: Int): Int? {
        val it = realItem(item) ?: return null
        if (it.pocket != BagPocket.TMHM) return null
        // Without a TM move table, the item record holds the move itself.
        if (t.tmMoves == 0L) return u16a(t.items + item.toLong() * t.itemStride + t.itemSecondaryOff).takeIf { it in 1..lastMove }

        // Otherwise the slot comes from the item's name: "TM" or "HM" and its number.
        val n = it.name.drop(2).takeWhile { ch -> ch.isDigit() }.toIntOrNull() ?: return null
        val slot = when {
            it.name.startsWith("TM") -> if (n in 1..t.tmCount) n - 1 else null
            it.name.startsWith("HM") -> if (n in 1 until 17) t.tmCount + n - 1 else null
            else -> null
        } ?: return null
        // The move table holds one u16 per slot; values outside 1..lastMove give null.
        return u16a(t.tmMoves + slot * 2L).takeIf { it in 1..lastMove }
    }

    override fun isHm(item: Int): Boolean =
        realItem(item)?.let { it.pocket == BagPocket.TMHM && it.name.startsWith("HM") } == true

    /**
     * Ability names are fixed-length records indexed by ability id, with no range check here.
     */
    override fun abilityName(ability: Int): String =
        text(t.abilityNames + ability.toLong() * t.abilityNameStride, t.abilityNameLength)

    // ── Experience, from a table rather than from multipliers ────────────────────

    override fun expForLevel(species: Int, level: Int): Long {
        // The growth byte picks the experience table and the level indexes it. A missing table or
        // level gives 0.
        if (!isSpecies(species)) return 0
        return gen3ExperienceTables
            .getOrNull(u8(info(species) + t.growthOff).toInt())
            ?.getOrNull(level)
            ?.toLong() ?: 0
    }

    // ── Evolution ────────────────────────────────────────────────────────────────

    private class Evo(val method: Int, val param: Int, val target: Int, val item: Int = 0)

    /**
     * The item the conditions at [params] require to be held: 0 for none, or -1 when a
     * condition other than a held item (7) is present.
     */
    private fun heldFor(params: Long): Int {
        /**
         * Reads up to eight 8-byte condition records. Any op below evoConditionsEnd other than 7
         * yields -1; otherwise the last op-7 record's item at +2 wins, e.g. [7,50] then an end op
         * gives 50.
         */
        if (!inRom(params)) return 0
        var held = 0
        for (slot in 0 until 8) {
            val rec = params + slot * 8L
            val op = u16a(rec)
            if (op >= t.evoConditionsEnd) break
            if (op != 7) return -1
            held = u16a(rec + 2)
        }
        return held
    }

    /**
     * Indexed by species. Species 0 and species whose pointer leaves the ROM get an empty list.
     */
    private val evolutions: Array<List<Evo>> by lazy {
        Array(t.speciesCount) { s ->
            val ptr = if (s > 0) u32a(info(s) + t.evolutionsOff) else 0L
            if (!inRom(ptr)) emptyList() else buildList {
                for (e in 0 until 16) {
                    val rec = ptr + e * t.evoRecord
                    if (!inRom(rec + t.evoRecord)) break
                    val method = u16a(rec)
                    // 0xFFFF ends a species' list, while method 0 records are skipped and the scan
                    // continues.
                    if (method == 0xFFFF) break
                    if (method == 0) continue
                    val param = u16a(rec + 2)
                    val target = u16a(rec + 4)
                    // The 32-bit conditions pointer at +8 is read only when the tables define
                    // conditions.
                    val held = if (t.evoConditionsEnd > 0) heldFor(u32a(rec + 8)) else 0
                    add(Evo(method, param, target, held))
                }
            }
        }
    }

    /**
     * Holds 0 for species with no pre-evolution. If several species evolve into one target, the
     * lowest-numbered source wins.
     */
    private val preEvolution: IntArray by lazy {
        val out = IntArray(t.speciesCount)
        for (from in evolutions.indices) {
            for (evo in evolutions[from]) {
                if (isSpecies(evo.target) && out[evo.target] == 0) out[evo.target] = from
            }
        }
        out
    }

    override val tradeEvolutions: List<TradeEvolution> by lazy {
        buildList {
            for (from in evolutions.indices) {
                for (evo in evolutions[from].filter { isSpecies(it.target) }) {
                    // In condition-based tables, method 2 becomes a trade, skipped when heldFor
                    // returned -1; item 0 means nothing held. Otherwise evoTrade carries no item
                    // and evoTradeItem takes its item from param.
                    val level = if (t.evoConditionsEnd > 0) {
                        if (evo.method == 2 && evo.item >= 0) TradeEvolution(from, evo.item, evo.target) else null
                    } else when (evo.method) {
                        t.evoTrade -> TradeEvolution(from, 0, evo.target)
                        t.evoTradeItem -> TradeEvolution(from, evo.param, evo.target)
                        else -> null
                    }
                    if (level != null) add(level)
                }
            }
        }
    }

    /**
     * Everything a species or its pre-evolutions can learn: level-up moves up to [level]
     * and the teachable list.
     */
    override fun learnable(species: Int, level: Int): Set<Int> {
        val moves = HashSet<Int>()
        var s = species
        var steps = 0
        // The species itself and up to three pre-evolutions.
        while (isSpecies(s) && steps++ < 4) {
            // Level-up records: the move, then the level.
            list(u32a(info(s) + t.levelUpOff), stride = 4, max = 128) {
                // Each 4-byte level-up record is read as a move, then a level; only moves learned
                // at or below the level count.
                if (u16a(it + 2) <= level) u16a(it).let { m -> if (m in 1..lastMove) moves.add(m) }
            }
            // Teachable entries are single u16 move ids, at most 512.
            list(u32a(info(s) + t.teachableOff), stride = 2, max = 512) {
                u16a(it).let { m -> if (m in 1..lastMove) moves.add(m) }
            }
            s = preEvolution[s]
        }
        return moves
    }

    /**
     * Stops at an out-of-ROM start, a record running past the ROM, a first u16 of 0xFFFF, or after
     * max records.
     */
    private fun list(p: Long, stride: Int, max: Int, each: (Long) -> Unit) {
        if (!inRom(p)) return
        for (i in 0 until max) {
            val rec = p + i * stride.toLong()
            if (!inRom(rec + stride) || u16a(rec) == 0xFFFF) break
            each(rec)
        }
    }

    // ── The regional Dex ─────────────────────────────────────────────────────────

    private val regional: Set<Int> by lazy {
        (0 until t.regionalCount).map { u16a(t.regionalOrder + it.toLong() * t.regionalStride) }.toSet()
    }

    /**
     * The regional set holds national numbers read from regionalOrder, regionalCount entries of
     * regionalStride bytes. A species with no valid national number is never in it.
     */
    override fun inRegionalDex(species: Int): Boolean =
        nationalDex(species)?.let { it in regional } == true

    override val wurmpleLine get() = IntRange(265, 269)

    /**
     * RAW is subtracted from every address before indexing the byte array.
     */
    private companion object {
        /** The GBA address the ROM is mapped at. */
        private const val RAW = 0x08000000L
    }
}
