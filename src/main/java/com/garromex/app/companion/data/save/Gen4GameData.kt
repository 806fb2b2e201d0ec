package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.gen3ExperienceTables

/**
 * The tables needed to decode one Gen 4 game's save: names, personal
 * records, learnsets, evolutions and item pockets, plus the optional
 * per-game tables that override the shared ones when present.
 */
class Gen4GameData(
    private val species: List<String>,
    private val moveNames: List<String>,
    private val items: List<String>,
    private val abilityNames: List<String>,
    private val personal: List<ByteArray?>,
    private val levelUp: List<List<Pair<Int, Int>>>,
    private val preEvolution: IntArray,
    private val tmMoves: IntArray,
    private val movePp: IntArray,
    /** Pocket per item id; negative where the item has no pocket. Empty means unknown. */
    private val itemPockets: IntArray = IntArray(0),
    /** Per species, its evolutions as (method, parameter, target) triples. */
    private val evolutions: List<List<Triple<Int, Int, Int>>> = emptyList(),
    /** The save's language code. */
    val gameLanguage: Int = 2,
    val layout: Gen4Layout = Gen4Layout.HGSS,
    val regional: IntArray = IntArray(0),
    val family: String = "retail",
    /** The highest species id walked by [learnable] and [dexIds]. */
    val lastSpecies: Int = LAST_SPECIES,
    /** Internal species id → National Dex number; null where ids already are national numbers. */
    private val nationalNumbers: IntArray? = null,
    /** Per species, the TM/HM flag bits (LSB-first, in [tmMoves] order). */
    private val machineBits: List<ByteArray>? = null,
    val hgEngine: Boolean = false,
    /** Per species, the machine-taught moves as a plain list. */
    private val machineMoveLists: List<IntArray>? = null,
    /** The item id of each [tmMoves] entry; null where machines follow from [FIRST_TM]. */
    private val tmItems: IntArray? = null,
    /** Per species, its abilities in slot order. */
    private val abilityLists: List<IntArray>? = null,
    /** Per species, its hidden ability (0 = none). */
    private val hiddenAbilities: IntArray? = null,
    val originRecord: Boolean = false,
    /** Per species, its gender ratio where the game keeps it outside the personal record. */
    private val genderRatios: IntArray? = null,
) : SaveGameData {

    /**
     * The species ids to walk, in National Dex order: the ids with a national
     * number when [nationalNumbers] is given, else 1..[LAST_SPECIES].
     */
    val dexIds: List<Int> = if (nationalNumbers != null) {
        (1..lastSpecies).filter { n ->
            (if (n in nationalNumbers.indices) nationalNumbers[n] else 0) > 0
        }.sortedBy { nationalNumbers[it] }
    } else (1..LAST_SPECIES).toList()

    /** The move a machine item teaches, or null where the item is no machine. */
    fun tmMove(item: Int): Int? {
        // With an explicit machine item list, the item's position in it picks the move; otherwise
        // item 330 maps to tmMoves[2] through FIRST_TM.
        val moves = if (tmItems != null) {
            val at = tmItems.indexOf(item)
            if (at < 0) null else tmMoves.getOrNull(at)
        } else tmMoves.getOrNull(item - FIRST_TM)
        // A 0 entry counts as no machine, as does an item outside either table.
        return if (moves == null || moves == 0) null else moves
    }

    /** The slot of an ability in a species' ability list, or -1 where unknown. */
    fun abilitySlot(species: Int, ability: Int): Int = abilityLists?.getOrNull(species)?.indexOf(ability) ?: -1

    /** A species' ability at a slot, or null where unknown. */
    fun abilityAt(species: Int, slot: Int): Int? = abilityLists?.getOrNull(species)?.getOrNull(slot)

    /** The ability a mon has after evolving into [into]. */
    fun evolvedAbility(mon: Gen4BoxMon, into: Int): Int {
        // Where per-species ability lists cover the target, the result always comes from them and
        // the hidden-ability path below is skipped.
        abilityLists?.getOrNull(into)?.let { intoSlots ->
            val slot = mon.abilitySlot
            val base = if (slot in intoSlots.indices) intoSlots[slot] else 0
            // A slot past the target's list, or one holding 0, falls back to the target's first
            // ability.
            return if (base != 0) base else intoSlots[0]
        }
        // An ability outside the species' regular ones carries over as the target's hidden ability.
        val shipped = abilities(mon.species)
        if (mon.ability !in shipped) {
            val hidden = hiddenAbilities?.getOrNull(into)
            if (hidden != null && hidden != 0) return hidden
        }
        // Otherwise the personality's low bit picks between two abilities.
        val targetSlots = abilities(into)
        // Only with two distinct abilities does the low personality bit matter: an odd personality
        // takes the second one, an even one the first.
        return if (targetSlots.size == 2) targetSlots[(mon.personality and 1L).toInt()] else targetSlots[0]
    }

    /** Whether the item exists in this game; true where no pocket table is known. */
    fun hasItem(item: Int): Boolean = item == 0 || itemPockets.isEmpty() || (itemPockets.getOrNull(item) ?: -1) >= 0

    /** The trade evolution a species undergoes while holding [heldItem], if any. */
    fun tradeEvolution(species: Int, heldItem: Int): TradeEvolution? {
        // Holding an Everstone rules out every trade evolution before the table is read.
        if (heldItem == EVERSTONE) return null
        // Method 5: trade; method 6: trade while holding the parameter item.
        for ((method, item, into) in evolutions.getOrNull(species).orEmpty())
            // Entries are checked in list order and the first match wins; a plain trade reports
            // held item 0.
            if (method == 5) return TradeEvolution(species, 0, into)
            else if (method == 6 && item == heldItem) return TradeEvolution(species, item, into)
        return null
    }

    /** The bag pocket an item belongs to, or null where it has none of the eight. */
    fun fieldPocket(item: Int): Int? =
        itemPockets.getOrNull(item)?.takeIf { it >= 0 && it < 8 }

    /**
     * Blank names are treated the same as missing ones.
     */
    override fun speciesName(species: Int): String? = this.species.getOrNull(species)?.ifBlank { null }
    override fun moveName(move: Int): String? = moveNames.getOrNull(move)?.ifBlank { null }
    override fun itemName(item: Int): String? = items.getOrNull(item)?.ifBlank { null }
    override fun abilityName(ability: Int): String =
        abilityNames.getOrNull(ability)?.takeIf { it.isNotBlank() } ?: "#$ability"

    override fun nationalDex(species: Int): Int? = if (nationalNumbers != null) {
        val no = if (species in nationalNumbers.indices) nationalNumbers[species] else 0
        // Species 0 and ids beyond the table never map, even where the table holds a value.
        no.takeIf { n -> species > 0 && n > 0 }
    } else species.takeIf { it in 1..LAST_SPECIES }

    /**
     * The name list and the pocket table can differ in length, so the larger one bounds item ids.
     */
    val itemCount: Int get() = maxOf(items.size, itemPockets.size)

    /** One species' personal record, or null where it is missing or too short. */
    private fun personalRecord(species: Int): ByteArray? = personal.getOrNull(species)?.takeIf { it.size >= 44 }

    /** The species' abilities, deduplicated. */
    override fun abilities(species: Int): List<Int> {
        abilityLists?.let { lists ->
            val slots = lists.getOrNull(species) ?: return listOf(0)
            val a1 = slots[1]
            return if (a1 != 0 && a1 != slots[0]) listOf(slots[0], slots[1]) else listOf(slots[0])
        }
        // The personal record holds the two ability bytes at 22 and 23.
        val rec = personalRecord(species) ?: return listOf(0)
        val shown = rec[22].toInt() and 0xFF
        val regional = rec[23].toInt() and 0xFF
        return buildList {
            add(shown)
            // A second ability that is 0 or equals the first is dropped, so such species report
            // one ability.
            if (regional != 0 && regional != shown) add(regional)
        }
    }

    /** Gender ratio byte: 0 = always male, 254 = always female, 255 = genderless. */
    override fun genderRatio(species: Int): Int = genderRatios?.getOrNull(species) ?: personalRecord(species)?.let { it[16].toInt() and 0xFF } ?: 255

    override fun baseStats(species: Int): IntArray {
        val rec = personalRecord(species)
        // The first six record bytes are the base stats; a missing or short record yields all
        // zeros.
        return IntArray(6) { i -> rec?.get(i)?.toInt()?.and(0xFF) ?: 0 }
    }

    override fun expForLevel(species: Int, level: Int): Long =
        personalRecord(species)?.let { gen3ExperienceTables.getOrNull(it[19].toInt() and 0xFF)?.getOrNull(level)?.toLong() } ?: 0L

    override fun basePp(move: Int): Int = if (move in movePp.indices) movePp[move] else 0
    override val shedinja: Int get() = 292
    override val unown: Int get() = 201

    override fun isMail(item: Int): Boolean = item in MAIL

    override val wurmpleLine: IntRange get() = 265..269

    /** The moves a species can know at a level: its own and its pre-evolutions' level-up and machine moves. */
    fun learnable(species: Int, level: Int): Set<Int> {
        // Smeargle can learn every move except Struggle.
        if (species == SMEARGLE) {
            // Every move id from 1 with a nonzero base PP counts, except Struggle.
            return (1 until movePp.size).filter { it != STRUGGLE && movePp[it] > 0 }.toSet()
        }
        val found = HashSet<Int>()
        var current = species
        var depth = 0
        // Walks at most four steps down the pre-evolution chain.
        while (current in 1..lastSpecies && depth < 4) {
            // Moves learned above the given level are left out; a move learned at several levels
            // is kept once.
            levelUp.getOrNull(current)?.forEach { (lv, move) -> if (lv <= level) found += move }
            machineMoveLists?.getOrNull(current)?.let { found.addAll(it.asList()) }
            // Without move lists, machine flags come from the flag table, else from the personal record at byte 28.
            val machineSource: Pair<ByteArray, Int>? = if (machineMoveLists == null) {
                if (machineBits != null) machineBits.getOrNull(current)?.let { it to 0 }
                else personalRecord(current)?.let { it to 28 }
            } else null
            machineSource?.let { (flags, offset) ->
                for ((bit, move) in tmMoves.withIndex()) {
                    // Bit i of the flags sits in byte i / 8 past the offset, LSB first: with the
                    // personal record (offset 28), machine index 10 is read from byte 29, bit 2.
                    val at = bit / 8 + offset
                    if (at < flags.size && ((flags[at].toInt() shr (bit % 8)) and 1) == 1) found += move
                }
            }
            // The walk ends when the pre-evolution is 0 or the id leaves 1..lastSpecies; the depth
            // cap also ends any loop in the chain.
            current = preEvolution.getOrElse(current) { 0 }
            depth++
        }
        return found
    }

    companion object {
        const val LAST_SPECIES = 493
        private const val SMEARGLE = 235
        private const val STRUGGLE = 165
        private const val EVERSTONE = 229
        /** Item id of the first TM. */
        const val FIRST_TM = 328
        /** Mail item ids. */
        val MAIL = 137..148
    }
}
