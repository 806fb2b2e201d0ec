/*
 * Reads a kit's species, move and item names, per-species types, one byte per species, move power
 * and type, and a type chart out of live memory, then bundles them into a HackText. read drives it
 * all: each table comes in through readBytes, readNames decodes fixed-stride name blocks, and
 * fixed-size records are split by byte position. A table whose address is zero is skipped and
 * gives an empty map or null.
 */
package com.garromex.app.companion.data

import com.garromex.app.companion.kits.KitNames
import kotlin.math.min

object KitText {
    private const val ITEM_NAME = 14

    /**
     * Bytes per species record; read takes the two types from bytes 6 and 7 and the per-species
     * byte from byte 19.
     */
    private const val BASE_STRIDE = 28
    /**
     * Bytes per move record: power at 1, type at 2.
     */
    private const val MOVE_STRIDE = 12

    /** Read a block of memory in 4 KB chunks. */
    private fun readBytes(c: MemoryReader, base: Long, bytes: Int): ByteArray {
        val out = ByteArray(bytes)
        var done = 0
        while (done < bytes) {
            // No single read is larger than 4096 bytes, so 10000 bytes arrive as 4096, 4096 and
            // then 1808.
            val take = min(4096, bytes - done)
            c.readCoreMemory(base + done, take).copyInto(out, done)
            done += take
        }
        return out
    }

    private fun readNames(
        c: MemoryReader, base: Long, count: Int, stride: Int, length: Int,
    ): Map<Int, String> {
        if (base == 0L || count == 0) return emptyMap()
        val blob = readBytes(c, base, count * stride)
        val names = HashMap<Int, String>()
        // Index 0 is skipped, and a name that is blank or holds U+FFFD after decoding gets no
        // entry.
        for (i in 1 until count) {
            val name = Gen3Text.decode(blob, i * stride, length).trim()
            if (name.isNotEmpty() && '\uFFFD' !in name) names[i] = name
        }
        return names
    }

    /** Read the kit's names and tables from live memory. */
    fun read(c: MemoryReader, n: KitNames): HackText {
        val species = readNames(c, n.species, n.speciesCount, n.speciesNameLength, n.speciesNameLength)
        val types = HashMap<Int, SpeciesTypes>()
        var catchRates: ByteArray? = null
        if (n.baseStats != 0L && n.speciesCount > 0) {
            val gfx = readBytes(c, n.baseStats, n.speciesCount * BASE_STRIDE)
            for (i in 1 until n.speciesCount) {
                val off = i * BASE_STRIDE
                // Masking with 0xFF reads the byte as unsigned, so a stored byte of -1 gives type
                // 255.
                types[i] = SpeciesTypes(gfx[off + 6].toInt() and 0xFF, gfx[off + 7].toInt() and 0xFF)
            }
            // Byte 19 of each species record, from the same read.
            catchRates = ByteArray(n.speciesCount) { i -> gfx[i * BASE_STRIDE + 19] }
        }
        val moveNames = readNames(c, n.moves, n.moveCount, n.moveNameLength, n.moveNameLength)
        val info = HashMap<Int, MoveInfo>()
        if (n.moveCount > 0) {
            val battle =
                if (n.battleMoves != 0L) readBytes(c, n.battleMoves, n.moveCount * MOVE_STRIDE) else null
            for (i in 1 until n.moveCount) {
                // A move with neither a name read from the kit nor shipped move data gets no entry
                // in info.
                val name = moveNames[i] ?: moveData[i]?.name ?: continue
                val moveInfo = if (battle != null) {
                    val off = i * MOVE_STRIDE
                    MoveInfo(
                        name = name,
                        type = battle[off + 2].toInt() and 0xFF,
                        power = battle[off + 1].toInt() and 0xFF,
                    )
                } else {
                    // No table in the kit: the shipped move data under the
                    // kit's name, or a bare entry.
                    moveData[i]?.copy(name = name) ?: MoveInfo(name = name, type = 0)
                }
                info[i] = moveInfo
            }
        }
        val items = readNames(c, n.items, n.itemCount, n.itemStride, ITEM_NAME)
        val typeChart = if (n.typeChart != 0L)
            RandomizedRetail.typeChart(readBytes(c, n.typeChart, 1024)) else null
        // An empty type chart is passed as null, and the fifth map is always empty.
        return HackText(
            species, types, info, items, emptyMap(),
            typeChart = typeChart?.takeIf { it.isNotEmpty() },
            ownCase = n.mixedCase,
            growthRates = catchRates,
        )
    }
}
