/*
 * Finds a ROM's data tables by majority vote over the pointer slots listed for each table. Each
 * constant pairs four fixed table addresses with pools, which map a table name to ROM offsets
 * where a pointer to that table should sit. follow reads the value at every slot of a pool and
 * accepts the most common value if it wins at least half the slots and lies inside the ROM's
 * mapped range. It copies the results into a Gen3RomTables. A table without a pool keeps its
 * incoming address, and one failed table makes the whole result null.
 */
package com.garromex.app.companion.data.save

/**
 * Keys in pools must match the names follow asks for, because any key not in a constant's map
 * falls back to the address already in the tables passed in.
 */
enum class InPlaceBase(
    /** ROM address of the species name table. */
    val speciesNames: Long,
    /** ROM address of the move name table. */
    val moveNames: Long,
    /** ROM address of the battle move table. */
    val battleMoves: Long,
    /** ROM address of the item table. */
    val items: Long,
    /** ROM offsets of the pointers to each table in this revision. */
    val pools: Map<String, IntArray>,
) {
    /**
     * Pool sizes differ per table, and so does the vote they need. A two-slot pool such as
     * speciesToNational passes with one agreeing slot, since 1 * 2 >= 2. An eight-slot pool needs
     * four.
     */
    EMERALD(
        speciesNames = 0x083185C8,
        moveNames = 0x0831977C,
        battleMoves = 0x0831C898,
        items = 0x085839A0,
        pools = mapOf(
            "speciesInfo" to intArrayOf(
                444, 97660, 238192, 240568, 241220, 292856, 304364,
                314048),
            "learnsets" to intArrayOf(
                430860, 431008, 431124, 451064, 451152, 451508, 1704108,
                1704568),
            "tmhmLearnsets" to intArrayOf(
                450632, 450656, 450712, 450736),
            "evolutions" to intArrayOf(
                446784, 446864, 447028, 447364, 458800, 1303896),
            "abilityNames" to intArrayOf(
                448, 1372372, 1374292, 1847336),
            "speciesToNational" to intArrayOf(
                447560, 447676),
            "regionalOrder" to intArrayOf(
                447636, 447748),
            "items" to intArrayOf(
                456, 881808, 881844, 881880, 881916, 881952, 881988,
                882024),
            "speciesNames" to intArrayOf(
                324, 91212, 97252, 98088, 98172, 231312, 231500,
                231652),
            "moveNames" to intArrayOf(
                328, 367380, 498516, 635276, 886264, 888628, 891536,
                892496),
            "battleMoves" to intArrayOf(
                460, 212200, 238576, 239416, 250528, 254964, 255272,
                255608),
        ),
    ),

    /**
     * This constant has no regionalOrder pool, so follow leaves regionalOrder as it was passed in.
     */
    FIRERED_REV0(
        speciesNames = 0x08245EE0,
        moveNames = 0x08247094,
        battleMoves = 0x08250C04,
        items = 0x083DB028,
        pools = mapOf(
            "speciesInfo" to intArrayOf(
                444, 75604, 77736, 78384, 92768, 126984, 138280,
                147636),
            "learnsets" to intArrayOf(
                256636, 256784, 256900, 277960, 278048, 278404),
            "tmhmLearnsets" to intArrayOf(277608, 277632),
            "evolutions" to intArrayOf(
                274284, 274364, 274744, 285084, 846020),
            "abilityNames" to intArrayOf(
                448, 884740, 886308, 1271712),
            "speciesToNational" to intArrayOf(
                275004, 275120),
            "items" to intArrayOf(
                456, 633048, 633084, 633120, 633156, 633192, 633228,
                633264),
            "speciesNames" to intArrayOf(
                324, 70736, 70924, 71076, 71356, 216448, 266220,
                275932),
            "moveNames" to intArrayOf(
                328, 198820, 323460, 441996, 636196, 776240, 785060,
                837908),
            "battleMoves" to intArrayOf(
                460, 58328, 75980, 76708, 86112, 90044, 90352,
                90680),
        ),
    ),

    /**
     * This constant also has no regionalOrder pool, so follow leaves that address unchanged for it
     * too.
     */
    FIRERED_REV1(
        speciesNames = 0x08245F50,
        moveNames = 0x08247104,
        battleMoves = 0x08250C74,
        items = 0x083DB098,
        pools = mapOf(
            "speciesInfo" to intArrayOf(
                444, 75624, 77756, 78404, 92788, 127004, 138300,
                147656),
            "learnsets" to intArrayOf(
                256656, 256804, 256920, 277980, 278068, 278424),
            "tmhmLearnsets" to intArrayOf(277628, 277652),
            "evolutions" to intArrayOf(
                274304, 274384, 274764, 285104, 846040),
            "abilityNames" to intArrayOf(
                448, 884760, 886328, 1271832),
            "speciesToNational" to intArrayOf(
                275024, 275140),
            "items" to intArrayOf(
                456, 633068, 633104, 633140, 633176, 633212, 633248,
                633284),
            "speciesNames" to intArrayOf(
                324, 70756, 70944, 71096, 71376, 216468, 266240,
                275952),
            "moveNames" to intArrayOf(
                328, 198840, 323480, 442016, 636216, 776260, 785080,
                837928),
            "battleMoves" to intArrayOf(
                460, 58348, 76000, 76728, 86132, 90064, 90372,
                90700),
        ),
    ),
    ;

    /**
     * Locates the tables of [rom] through the pointer slots in [pools]: each table's
     * address is the value that at least half of its slots agree on, and must lie inside
     * the ROM. Tables without a pool keep the address in [t]; if any table can't be
     * located, returns null.
     */
    fun follow(rom: ByteArray, t: Gen3RomTables): Gen3RomTables? {
        // Returns the fallback when the table has no pool, and null when no value wins a valid
        // majority.
        fun at(name: String, fallback: Long): Long? {
            val offsets = pools[name] ?: return fallback
            // Slots whose four bytes would run past the end of the ROM are dropped before
            // counting. The half threshold still uses the full pool size, so dropped slots count
            // against the vote: with eight offsets, two out of range and four of the rest
            // agreeing, 4 * 2 >= 8 still passes, but three agreeing would fail.
            val counts = offsets.filter { it + 4 <= rom.size }
                .map { u32(rom, it) }
                .groupingBy { it }
                .eachCount()
            // The result is null when every slot was dropped as out of range, since nothing was
            // counted.
            val best = counts.maxByOrNull { it.value } ?: return null
            val address = best.key
            // The address must also fall between 0x08000000 and 0x08000000 plus the ROM size,
            // upper bound excluded. For a ROM of 0x1000000 bytes, a winning value of 0x09000000 is
            // rejected.
            return if (best.value * 2 >= offsets.size && address >= 0x08000000L
                && address < rom.size + 0x08000000L) address else null
        }
        // Each elvis return leaves follow itself, not the local at, so the first table that can't
        // be located stops the copy and yields null.
        return t.copy(
            speciesInfo = at("speciesInfo", t.speciesInfo) ?: return null,
            learnsets = at("learnsets", t.learnsets) ?: return null,
            tmhmLearnsets = at("tmhmLearnsets", t.tmhmLearnsets) ?: return null,
            evolutions = at("evolutions", t.evolutions) ?: return null,
            abilityNames = at("abilityNames", t.abilityNames) ?: return null,
            speciesToNational = at("speciesToNational", t.speciesToNational) ?: return null,
            regionalOrder = at("regionalOrder", t.regionalOrder) ?: return null,
            items = at("items", t.items) ?: return null,
            speciesNames = at("speciesNames", t.speciesNames) ?: return null,
            moveNames = at("moveNames", t.moveNames) ?: return null,
            battleMoves = at("battleMoves", t.battleMoves) ?: return null,
        )
    }
}
