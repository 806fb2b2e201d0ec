package com.garromex.app.companion.data

import okio.Source
import okio.buffer

/**
 * Identifies pinned randomized retail ROMs by a masked SHA-1 and decodes their
 * functional data (base stats, battle moves, type chart, guide sites) from core memory.
 */
object RandomizedRetail {
    private const val SPECIES = 412
    private const val MOVES = 355
    private const val BASE_STRIDE = 28
    private const val MOVE_STRIDE = 12

    /**
     * Streaming [match]: hashes the rom image read from [input] as it arrives.
     */
    fun matchStream(code: String?, rev: Int?, size: Long, input: () -> Source): RandomizedRetailRom? {
        val rom = candidate(code, rev, size) ?: return null
        // The buffered source is closed by use whether hashing succeeds, fails or throws.
        val ok = input().buffer().use { src -> hash(rom) { len -> with(RetailDumps) { src.readFully(len) } } == rom.sha1 }
        return if (ok) rom else null
    }

    /**
     * Byte-level identification against a pinned revision: the code, revision and size
     * select the candidate, and a masked SHA-1 of the image must equal its pinned hash.
     * `read(offset, len)` is called with consecutive offsets.
     */
    fun match(code: String?, rev: Int?, size: Long, read: (Long, Int) -> ByteArray?): RandomizedRetailRom? {
        val rom = candidate(code, rev, size) ?: return null
        var at = 0L
        // The offset advances even when a read fails or comes back short, so every call uses the
        // next consecutive offset. Reads of 4096 then 4096 bytes ask for offsets 0 and then 4096.
        val ok = hash(rom) { len -> read(at, len)?.takeIf { it.size == len }.also { at += len } } == rom.sha1
        return if (ok) rom else null
    }

    private fun candidate(code: String?, rev: Int?, size: Long): RandomizedRetailRom? {
        // A null revision never matches, and the first pinned entry with the same code and
        // revision wins.
        val rom = RANDOMIZED_RETAIL.firstOrNull { it.code == code && rev != null && it.rev == rev }
        // Size must cover the pinned image and stay within 16 MiB.
        return rom?.takeIf { size in it.end.toLong()..16_777_216L }
    }

    /**
     * The masked SHA-1 of the rom image over [RandomizedRetailRom.ranges] and
     * [RandomizedRetailRom.foldRanges]. `next(n)` returns exactly `n` bytes or null.
     */
    private fun hash(rom: RandomizedRetailRom, next: (Int) -> ByteArray?): String? =
        RetailDumps.maskedSha1(rom.end, rom.ranges, rom.foldRanges, next)

    fun read(c: MemoryReader, rom: RandomizedRetailRom): HackText {
        // Base stats: types at offsets 6/7 of the 28-byte record.
        val stats = readAll(c, rom.baseStats, SPECIES * BASE_STRIDE)
        // Species 0 gets no type entry. Keys run from 1 to 411, and dex 25 reads bytes 706 and 707
        // of the 11536-byte block.
        val speciesTypes = (1 until SPECIES).associateWith { dex ->
            val o = dex * BASE_STRIDE
            SpeciesTypes(stats[o + 6].toInt() and 0xFF, stats[o + 7].toInt() and 0xFF)
        }
        // Byte 19 of every base-stats record, species 0 included.
        val growthRates = ByteArray(SPECIES) { stats[it * BASE_STRIDE + 19] }
        // Battle moves (12-byte records).
        val moveBytes = readAll(c, rom.battleMoves, MOVES * MOVE_STRIDE)
        val moveStats = ArrayList<MoveStats>(MOVES)
        val moveInfo = HashMap<Int, MoveInfo>()
        for (id in 0 until MOVES) {
            val o = id * MOVE_STRIDE
            val effect = moveBytes[o + 0].toInt() and 0xFF
            moveStats += MoveStats(
                vanillaMoveEffectNames.getOrElse(effect) { "UNKNOWN" },
                moveBytes[o + 3].toInt() and 0xFF,
                moveBytes[o + 4].toInt() and 0xFF,
                moveBytes[o + 5].toInt() and 0xFF,
                moveBytes[o + 7].toInt(),
            )
            // Move 0 still adds a MoveStats entry so that list index equals move id, but it never
            // gets a MoveInfo.
            if (id > 0) {
                val info = moveData[id] ?: continue
                // ids 1+ only: names come from the known move data.
                moveInfo[id] = MoveInfo(
                    info.name,
                    moveBytes[o + 2].toInt() and 0xFF,
                    moveBytes[o + 1].toInt() and 0xFF,
                )
            }
        }
        return HackText(
            emptyMap(), speciesTypes, moveInfo,
            emptyMap(), emptyMap(), typeChart = typeChart(readAll(c, rom.typeChart, 512)),
            moveStats = moveStats,
            growthRates = growthRates, randomized = rom, randomizedGuide = readGuide(c, rom),
        )
    }

    /** Little-endian u16 from core memory. */
    private fun MemoryReader.readU16(addr: Long): Int {
        val b = readCoreMemory(addr, 2); return (b[0].toInt() and 0xFF) or ((b[1].toInt() and 0xFF) shl 8)
    }

    /**
     * The randomized run's field item awards, in-game trades (given/wanted species)
     * and static encounters, each read as a u16 from core memory.
     */
    private fun readGuide(c: MemoryReader, rom: RandomizedRetailRom): RandomizedGuide {
        val static = rom.itemSites.mapValues { c.readU16(it.value) }
        // row u16s: given @+12, wanted @+56 (60-byte stride from the table base).
        val rows = rom.tradeRowOf.mapValues { rom.trades + it.value * 60L }
            .mapValues { (_, row) -> c.readU16(row + 12) to c.readU16(row + 56) }
        val statics = rom.staticSites.mapValues { c.readU16(it.value) }
        // keepUnknown is left at its default of false.
        return RandomizedGuide(static, rows, statics)
    }

    /**
     * GBA type-effectiveness triplets (attacker, defender, multiplier), ended by 0xFF;
     * 0xFE entries are skipped. Keys are attacker*100 + defender, values multiplier×10.
     */
    fun typeChart(raw: ByteArray): Map<Int, Int> {
        val map = HashMap<Int, Int>(); var i = 0
        // Only complete triplets are read, and trailing bytes that cannot form one are ignored.
        // The 512 bytes read allow at most 170 triplets.
        while (i + 2 < raw.size) {
            val atk = raw[i].toInt() and 0xFF
            if (atk == 0xFF) break
            // Attacker 10, defender 11 and multiplier 20 give key 1011 and value 200.
            if (atk != 0xFE) map[atk * 100 + (raw[i + 1].toInt() and 0xFF)] = (raw[i + 2].toInt() and 0xFF) * 10
            i += 3
        }
        return map
    }

    private fun readAll(c: MemoryReader, at: Long, len: Int): ByteArray {
        val out = ByteArray(len); var p = 0
        while (p < len) {
            // Reads go in chunks of at most 4096 bytes. The 11536 bytes of base stats take three
            // reads: 4096, 4096 and 3344.
            val n = minOf(4096, len - p)
            c.readCoreMemory(at + p, n).copyInto(out, p); p += n
        }
        return out
    }
}
