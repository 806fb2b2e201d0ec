package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.MAIL_ITEMS
import com.garromex.app.companion.data.vanillaMoveStats

/**
 * What the vanilla Gen 3 games accept, per save format: bag items and their
 * pockets, holdable items and learnable moves.
 */
internal object Gen3Legal {
    /** Smeargle is the one mon every move can reach. */
    private const val SPECIES_SMEARGLE = 235
    /**
     * tmHmMove indexes tmHmMoves by item - 289, so item 289 is index 0 and lower ids give null.
     */
    private const val FIRST_TM = 289
    /**
     * The one move left out of Smeargle's set.
     */
    private const val MOVE_STRUGGLE = 165
    /** Highest move id in the vanilla games. */
    const val LAST_MOVE = 354

    private class Tables(
        val bagItems: IntArray,
        val levelUp: List<String>,
        val tmHm: List<String>,
        val tutorMoves: IntArray,
        val tutors: List<String>,
    )

    /** The generated tables of the vanilla games. */
    private val rs by lazy {
        Tables(bagItemsRS, levelUpRS, tmHmRS, tutorMovesRS, tutorsRS)
    }
    private val e by lazy {
        Tables(bagItemsE, levelUpE, tmHmE, tutorMovesE, tutorsE)
    }
    private val frlg by lazy {
        Tables(bagItemsFRLG, levelUpFRLG, tmHmFRLG, tutorMovesFRLG, tutorsFRLG)
    }

    /**
     * Any other format throws IllegalStateException, so callers pass only the three vanilla
     * formats.
     */
    private fun tables(format: Gen3SaveFormat) = when (format) {
        Gen3SaveFormat.RUBY_SAPPHIRE -> rs
        Gen3SaveFormat.EMERALD -> e
        Gen3SaveFormat.FIRERED_LEAFGREEN -> frlg
        else -> error("${format.label} has no generated tables")
    }

    /** FR/LG only: the Cape Brink tutor's move for each species that can learn one. */
    private val capeBrink = mapOf(
        3 to 338,
        6 to 307,
        9 to 308,
    )

    /** Every item the tables put in [pocket], in table order. */
    fun bagItems(f: Gen3SaveFormat, pocket: BagPocket): List<Int> {
        val table = tables(f).bagItems
        // The table is flat (item, pocket id) pairs; a trailing odd entry is dropped by the
        // division.
        return (0 until table.size / 2)
            .filter { table[it * 2 + 1] == pocket.id }
            .map { table[it * 2] }
    }

    /** The pocket [item] lives in, or null if the tables don't list it. */
    fun pocketOf(f: Gen3SaveFormat, item: Int): BagPocket? {
        val table = tables(f).bagItems
        return (0 until table.size / 2).firstNotNullOfOrNull { slot ->
            if (table[slot * 2] != item) return@firstNotNullOfOrNull null
            // Throws NoSuchElementException if the pocket id matches no BagPocket.
            BagPocket.entries.first { it.id == table[slot * 2 + 1] }
        }
    }

    /**
     * Items a mon may hold: the items, balls, TM/HM and berry pockets, without mail
     * and without ids from 339 up, sorted.
     */
    fun holdable(f: Gen3SaveFormat): List<Int> =
        buildList {
            for (pocket in listOf(BagPocket.ITEMS, BagPocket.BALLS, BagPocket.TMHM, BagPocket.BERRIES)) {
                addAll(bagItems(f, pocket))
            }
        }
            .filter { it < 339 && it !in MAIL_ITEMS }
            .sorted()

    /**
     * Every move this species can know at [level]: the level-up rows up to [level],
     * its TM/HM bits, its tutor bits and, on FR/LG, Cape Brink's tutor, for the
     * species and up to three pre-evolutions.
     */
    fun learnable(f: Gen3SaveFormat, species: Int, level: Int): Set<Int> {
        if (species == SPECIES_SMEARGLE) return (1..LAST_MOVE).filter { it != MOVE_STRUGGLE }.toSet()
        val data = tables(f)

        val out = HashSet<Int>()
        var current = species
        var depth = 0
        // Stops at an id outside 1..411, which ends the chain, or after four species: this one and
        // three pre-evolutions.
        while (current in 1..<412 && depth < 4) {
            val levelUp = data.levelUp[current]
            for (row in 0 until levelUp.length / 5) {
                // Each row is five hex characters, two for the level and three for the move:
                // "0A021" is move 0x21 = 33 at level 10.
                val learnedAt = levelUp.substring(row * 5, row * 5 + 2).toInt(16)
                if (learnedAt <= level) out += levelUp.substring(row * 5 + 2, row * 5 + 5).toInt(16)
            }
            val tmBits = data.tmHm[current].toLong(16)
            // Bit i set selects tmHmMoves[i]; bit 0 is the lowest.
            for (bit in tmHmMoves.indices) if ((tmBits shr bit) and 1L == 1L) out += tmHmMoves[bit]
            val tutorBits = data.tutors[current].toLong(16)
            for (bit in data.tutorMoves.indices) if ((tutorBits shr bit) and 1L == 1L) out += data.tutorMoves[bit]
            if (f == Gen3SaveFormat.FIRERED_LEAFGREEN) {
                // Looked up for each species in the chain, so a pre-evolution's Cape Brink move
                // counts too.
                capeBrink[current]?.let(out::add)
            }
            current = preEvolution[current]
            depth++
        }
        return out
    }

    /** True when [item] is a mail item. */
    fun isMail(item: Int) = item in MAIL_ITEMS

    /** The move taught by TM/HM [item]; null if [item] isn't one. */
    fun tmHmMove(item: Int): Int? =
        tmHmMoves.getOrNull(item - FIRST_TM)

    /** Base PP from the vanilla moves table; 0 for ids outside it. */
    fun basePp(move: Int): Int {
        // Ids outside 1..LAST_MOVE give 0 without touching the table.
        if (move !in 1..<355) return 0
        return vanillaMoveStats.getOrNull(move)?.pp ?: 0
    }

    /** [basePp] with [ups] PP Ups applied (Gen 3: +20% per Up). */
    fun ppWithBonus(move: Int, ups: Int): Int {
        val base = basePp(move)
        // Multiplying before dividing rounds once: base 35 with 3 Ups is 35 + 2100/100 = 56; base
        // 5 with 3 Ups is 5 + 300/100 = 8.
        return base + base * 20 * ups / 100
    }
}
