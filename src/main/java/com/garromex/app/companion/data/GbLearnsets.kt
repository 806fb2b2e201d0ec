package com.garromex.app.companion.data

/**
 * Learnsets read from a Gen 1 or Gen 2 ROM: the level-up moves of a species,
 * and the machines (TM/HM) it can learn with the move each teaches.
 */
object GbLearnsets {
    /** The TM/HM label for [itemId], or null when it isn't a machine. */
    fun machineLabel(t: PokedexTables, itemId: Int): String? {
        // The Gen 1 tables are checked first, and their answer is final even when Gen 2 tables are
        // also present. Item ids 196..200 are HM01..HM05 and 201..250 are TM01..TM50, so item 203
        // gives TM03.
        t.gen1?.let {
            return when (itemId) {
                in GEN1_HM01..GEN1_HM01 + 4 -> machineName("HM", itemId - GEN1_HM01 + 1)
                in GEN1_TM01..<GEN1_TM01 + 50 -> machineName("TM", itemId - GEN1_TM01 + 1)
                else -> null
            }
        }
        t.gen2?.let { g ->
            val n = g.tmItems.indexOf(itemId)
            // The first 50 entries of tmItems are TMs and the rest are HMs, so index 50 gives
            // HM01.
            if (n >= 0) return if (n < 50) machineName("TM", n + 1) else machineName("HM", n - 49)
        }
        return null
    }

    /** True when [t] locates the learnset data that [levelUp] reads. */
    fun available(t: PokedexTables): Boolean =
        t.gen1?.evosMoves != null || t.gen2?.evosAttacks != null

    /** The level-up learnset for [species] from [rom], or null when it can't
     *  be read. */
    fun levelUp(t: PokedexTables, species: Int, rom: ByteArray? = Gen1Dex.rom): List<LevelMove>? {
        if (rom == null) return null
        t.gen1?.let { g ->
            val (bank, base) = g.evosMoves ?: return null
            val n = g.internalToDex.indexOf(species)
            // The pointer table starts at internal id 1, so index 0 and a species that isn't found
            // both give null.
            if (n <= 0) return null
            // Evolution entries with method 2 are 4 bytes long and all others are 3.
            var moves = readLearnset(rom, off(bank, base) + (n - 1) * 2, bank) { id -> if (id == 2) 4 else 3 } ?: return null
            // The base-stats record holds the species' level-1 moves.
            if (species in 1..151) {
                val bo = baseRecord(g, species)
                // Bytes 15..18 of the base record are the starting moves, and empty slots (0) are
                // dropped.
                val base = (0..3).map { u8(rom, bo + 15 + it) }.filter { it != 0 }.map { LevelMove(1, it) }
                moves = base + moves
            }
            return moves
        }
        t.gen2?.let { g ->
            val (bank, base) = g.evosAttacks ?: return null
            if (species !in 1..251) return null
            return readLearnset(rom, off(bank, base) + (species - 1) * 2, bank) { id -> if (id == 5) 4 else 3 }
        }
        return null
    }

    /** The machines [species] can learn from [rom] — the TM/HM and the move
     *  each teaches — or null when they can't be read. Empty when it learns
     *  none. */
    fun machines(t: PokedexTables, species: Int, rom: ByteArray? = Gen1Dex.rom): List<TeachMove>? {
        if (rom == null) return null
        t.gen1?.let { g ->
            val (tmBase, movesBase) = g.tmMoves ?: return null
            if (species !in 1..151) return null
            val bo = baseRecord(g, species)
            // Machine n's flag is bit n % 8 (low bit first) of byte n / 8. For example, HM01 (n =
            // 50) is bit 2 of byte 6.
            val flags = bo + 20
            val table = off(tmBase, movesBase)
            return (0 until GEN1_MACHINES)
                .filter { n -> (u8(rom, flags + n / 8) shr (n % 8)) and 1 != 0 }
                .map { n -> TeachMove(if (n < 50) machineName("TM", n + 1) else machineName("HM", n - 49), u8(rom, table + n)) }
                .filter { it.move != 0 }
        }
        t.gen2?.let { g ->
            g.evosAttacks ?: return null
            if (species !in 1..251) return null
            val ptr = off(g.baseData.first, g.baseData.second) + (species - 1) * g.baseDataSize
            val bits = ptr + 24
            val moves = off(g.tmHmMoves.first, g.tmHmMoves.second)
            val itemCount = g.tmItems.size
            // The machine move list is 0-terminated and at most GEN2_BITS long.
            val count = (0 until GEN2_BITS).takeWhile { u8(rom, moves + it) != 0 }
            return count
                .filter { n -> (u8(rom, bits + n / 8) shr (n % 8)) and 1 != 0 }
                .map { n ->
                    val label = when {
                        n < 50 -> machineName("TM", n + 1)
                        n < itemCount -> machineName("HM", n - 49)
                        else -> ""
                    }
                    TeachMove(label, u8(rom, moves + n))
                }
        }
        return null
    }

    /** Gen 1's machines: 50 TMs followed by 5 HMs. */
    private const val GEN1_MACHINES = 55
    /** Machine flag bits in a Gen 2 base-data record; also caps a learnset's
     *  length. */
    private const val GEN2_BITS = 64

    // Gen 1 item ids of the first TM and the first HM.
    private const val GEN1_TM01 = 201
    private const val GEN1_HM01 = 196

    private fun u8(b: ByteArray, o: Int): Int = b[o].toInt() and 0xff

    private fun u16(b: ByteArray, o: Int): Int = u8(b, o) or (u8(b, o + 1) shl 8)

    /** File offset for a CPU address in bank 0 (fixed) or the switchable [bank]. */
    private fun off(bank: Int, addr: Int): Int =
        if (bank == 0) addr else addr - 0x4000 + bank * 0x4000

    /** The address of a Gen 1 species' base-stats record. Mew's record, when
     *  the tables give one, is addressed on its own. */
    private fun baseRecord(g: Gen1DexTables, index: Int): Int {
        val mew = g.mewBaseStats
        return if (index == 151 && mew != null) {
            off(mew.first, mew.second)
        } else {
            off(g.baseStats.first, g.baseStats.second) + (index - 1) * g.baseStatsSize
        }
    }

    /** Reads [ptrAt] (a pointer to the learnset) in [bank], skips the null-
     *  terminated evolution block — each entry's length set by [evoLen] for its
     *  method — then parses the (level, move) pairs until a null level. */
    private fun readLearnset(rom: ByteArray, ptrAt: Int, bank: Int, evoLen: (Int) -> Int): List<LevelMove>? {
        val ptr = u16(rom, ptrAt)
        // A learnset pointer must fall in the switchable window 0x4000..0x7FFF.
        if (ptr < 0x4000 || ptr >= 0x8000) return null
        // This is the end of [bank]; the parse never reads past it.
        val end = 0x4000 + bank * 0x4000
        var p = off(bank, ptr)
        while (p < end && u8(rom, p) != 0) p += evoLen(u8(rom, p))
        // This steps over the evolution block's 0 terminator.
        p++
        val moves = mutableListOf<LevelMove>()
        // A pair is read only when both its bytes lie inside the bank.
        while (p + 1 < end && u8(rom, p) != 0 && moves.size < GEN2_BITS) {
            val lv = u8(rom, p)
            val mv = u8(rom, p + 1)
            // Pairs with a level outside 1..100 or no move are skipped.
            if (lv in 1..100 && mv != 0) moves += LevelMove(lv, mv)
            p += 2
        }
        return moves
    }

    /** `TM07`, `HM01` — the machine number padded to two digits. */
    private fun machineName(kind: String, n: Int): String {
        return kind + n.toString().padStart(2, '0')
    }
}
