package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.gen3ExperienceTables
import com.garromex.app.companion.data.tmMovesBlack

/**
 * The game-specific data for Gen 5 saves: names, base stats, learnsets,
 * evolutions and item pockets.
 */
class Gen5GameData(
    private val species: List<String>,
    private val moveNames: List<String>,
    private val items: List<String>,
    private val abilityNames: List<String>,
    private val personal: List<ByteArray?>,
    val gameLanguage: Int,
    val layout: Gen5Layout,
    /** level-up learnsets per species: (level, move), in order */
    private val levelUp: List<List<Pair<Int, Int>>> = emptyList(),
    /** evolutions per species: (method, param, target) */
    private val evolutions: List<List<Triple<Int, Int, Int>>> = emptyList(),
    /** base PP per move id */
    private val movePp: IntArray = IntArray(0),
    /** item index → bag pocket; empty ⇒ every item is accepted */
    private val itemPockets: IntArray = IntArray(0),
    val regional: IntArray = IntArray(0),
    /** TM/HM machine table: machine number → move id */
    private val tmMoves: IntArray = tmMovesBlack,
    /** game-data family; "retail" by default */
    val family: String = "retail",
) : SaveGameData {
    /**
     * For each species, the lowest-numbered species whose evolution list targets it; 0 means none.
     * Later sources for the same target are ignored, and targets outside 1..LAST_SPECIES are
     * skipped.
     */
    private val preEvolution: IntArray by lazy {
        val result = IntArray(LAST_SPECIES + 1)
        for (species in 1..LAST_SPECIES)
            for ((_, _, target) in evolutions.getOrNull(species) ?: emptyList())
                if (target in 1..LAST_SPECIES && result[target] == 0) result[target] = species
        result
    }

    /**
     * Entries shorter than 26 bytes count as missing, so every reader below falls back to its
     * default.
     */
    private fun p(species: Int): ByteArray? {
        val data = personal.getOrNull(species)
        return if (data == null || data.size < 26) null else data
    }

    override fun speciesName(species: Int): String? =
        this.species.getOrNull(species)?.takeIf { species in 1..LAST_SPECIES && it.isNotBlank() }

    override fun moveName(move: Int): String? =
        moveNames.getOrNull(move)?.takeIf { it.isNotBlank() }

    /**
     * "???" placeholder entries count as unnamed.
     */
    override fun itemName(item: Int): String? =
        items.getOrNull(item)?.takeIf { it.isNotBlank() && it != "???" }

    override fun abilityName(ability: Int): String = abilityNames.getOrNull(ability).orEmpty()
    override fun nationalDex(species: Int): Int? = species.takeIf { it in 1..LAST_SPECIES }
    override fun abilities(species: Int): List<Int> {
        val data = p(species)
        val result = data?.let {
            // Bytes 0x18 and 0x19 are the two ability slots. Zero slots are dropped, and equal
            // slots collapse to one entry.
            listOf(it[0x18].toInt() and 0xFF, it[0x19].toInt() and 0xFF).filter { ability -> ability != 0 }.distinct()
        }.orEmpty()
        // no known ability ⇒ a single 0 entry
        return result.ifEmpty { listOf(0) }
    }

    /**
     * 127 when the species has no personal data.
     */
    override fun genderRatio(species: Int): Int = p(species)?.get(0x12)?.toInt()?.and(0xFF) ?: 127
    override fun baseStats(species: Int): IntArray {
        val data = p(species)
        val result = IntArray(6)
        if (data != null) for (i in 0 until 6) result[i] = data[i].toInt() and 0xFF
        return result
    }
    override fun expForLevel(species: Int, level: Int): Long {
        // Level is clamped to 1..100. A missing entry or an out-of-range growth byte uses table 0.
        val data = p(species) ?: return gen3ExperienceTables[0][level.coerceIn(1, 100)].toLong()
        val growth = data[0x15].toInt() and 0xFF
        return gen3ExperienceTables[if (growth in gen3ExperienceTables.indices) growth else 0][level.coerceIn(1, 100)].toLong()
    }
    override fun basePp(move: Int): Int = if (move in movePp.indices) movePp[move] else 0
    override fun isMail(item: Int): Boolean = item in MAIL

    fun hiddenAbility(species: Int): Int = p(species)?.get(0x1A)?.toInt()?.and(0xFF) ?: 0
    /** bag legality — false ⇒ the item has no valid pocket */
    fun hasItem(item: Int): Boolean =
        item == 0 || itemPockets.isEmpty() || pocketOf(item) != null
    /** trade evolution for `species` + held item */
    fun tradeEvolution(species: Int, heldItem: Int, partner: Int? = null): TradeEvolution? {
        // The Everstone check runs before any evolution entry, so it blocks all three methods.
        if (heldItem == EVERSTONE) return null
        // The first matching entry in list order wins.
        for ((method, param, target) in evolutions.getOrNull(species) ?: emptyList()) {
            // Method 5 needs nothing more. Method 6 needs the held item to equal param and reports
            // that item. Method 7 needs a partner equal to param.
            if (method == 5)
                return TradeEvolution(species, 0, target)
            if (method == 6 && param == heldItem)
                return TradeEvolution(species, heldItem, target)
            if (method == 7 && partner != null && param == partner)
                return TradeEvolution(species, 0, target)
        }
        return null
    }

    /**
     * A pocket counts only if it is in 0..4 and the item has a name.
     */
    fun pocketOf(item: Int): Int? =
        itemPockets.getOrNull(item)?.takeIf { it in 0..4 && itemName(item) != null }
    val itemCount: Int get() = itemPockets.size

    /** TM/HM items: the move taught by the item's machine, if any */
    fun tmMove(item: Int): Int? = machineIndex(item)?.let { tmMoves.getOrNull(it) }

    val hasLearnsets: Boolean get() = levelUp.isNotEmpty()

    /** The learnable-moves set: level-up moves up to `level` for the species
        and up to 3 pre-evolutions, plus the TM flags mapped through the TM table. */
    fun learnable(species: Int, level: Int): Set<Int> {
        // Smeargle: every battle-usable move but Struggle
        if (species == SMEARGLE)
            // Starts at 1 so move 0 is excluded. Moves with base PP 0 are left out, so an empty PP
            // table yields an empty set.
            return (1 until movePp.size).filter { it != STRUGGLE && movePp[it] > 0 }.toSet()
        val set = HashSet<Int>()
        var target = species
        var steps = 0
        // Covers the species plus at most 3 pre-evolutions, which also bounds any cycle in
        // preEvolution.
        while (target in 1..LAST_SPECIES && steps++ < 4) {
            levelUp.getOrNull(target)?.forEach { (learnLevel, move) -> if (learnLevel <= level) set.add(move) }
            // personal +0x28: TM flag bits
            val flags = personal.getOrNull(target)?.takeIf { it.size >= 0x35 }
            if (flags != null) for (i in tmMoves.indices)
                if (flags[0x28 + i / 8].toInt() shr (i % 8) and 1 == 1) set.add(tmMoves[i])
            // 0 ends the walk.
            target = preEvolution.getOrElse(target) { 0 }
        }
        return set
    }

    override val shedinja: Int get() = 292
    override val unown: Int get() = 201
    override val wurmpleLine: IntRange get() = 265..269

    companion object {
        private const val EVERSTONE = 229
        const val LAST_SPECIES = 649
        private const val SMEARGLE = 235
        private const val STRUGGLE = 165
        val MAIL: IntRange = 137..148
        /**
         * Machine numbering: items 328..419 give 0..91, 618..620 give 92..94, and HMS 420..425
         * give 95..100.
         */
        val HMS: IntRange = 420..425

        /** item index → machine number in the TM table, or null if not a TM/HM */
        fun machineIndex(item: Int): Int? = when (item) {
            in 328 until 420 -> item - 328
            in 618 until 621 -> item - 526
            in HMS -> item - 325
            else -> null
        }
    }
}
