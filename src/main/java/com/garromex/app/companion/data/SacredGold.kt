package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path

/**
 * ROM identification and data for Sacred Gold / Storm Silver.
 */
object SacredGold {
    class Data(val speciesTypes: Map<Int, SpeciesTypes>,
               val moveData: Map<Int, MoveInfo>,
               val moveCategories: Map<Int, Int>,
               val wildRates: IntArray = IntArray(0))
    /**
     * Volatile so a Data published by one thread is seen by readers on other threads; starts null.
     */
    @Volatile var data: Data? = null
    // Game codes: NDS gamecode sits at header + 12
    const val CODE_SACRED_GOLD  = "IPKE"
    const val CODE_STORM_SILVER = "IPGE"
    // Accepted ROM dumps, by SHA-1 of the whole ROM.
    val SACRED_GOLD_SHA1S = listOf("ddb83b937571e5967f0882b926b7792cd6b570b5",
                                   "2f42be50db73815d362bd2fe6b76eaafa1e46dd1")
    val STORM_SILVER_SHA1S = listOf("a226e7265da21ab17b3a0f27b992becd5435033e")
    const val SACRED_GOLD_V1_05_SHA1 = "ddb83b937571e5967f0882b926b7792cd6b570b5"
    const val SACRED_GOLD_V1_05_CLASSIC_SHA1 = "2f42be50db73815d362bd2fe6b76eaafa1e46dd1"
    const val STORM_SILVER_V1_05_SHA1 = "a226e7265da21ab17b3a0f27b992becd5435033e"

    // Expected NDS header fields.
    const val REV             = 0             // header byte 30
    const val SIG_OFFSET      = 0x2CL
    const val SIG             = 0x000BA148L   // u32 at SIG_OFFSET
    const val FNT_OFFSET      = 0x000E6A00L   // u32 at header + 64

    // Map-header table within ARM9 and its entry count.
    const val MAP_HEADERS_ARM9 = 0x000F6BE0
    const val MAP_HEADER_COUNT = 540

    const val ENCOUNTERS_HG = "/a/0/3/7"
    const val ENCOUNTERS_SS = "/a/1/3/6"

    // Checks the 96-byte NDS header: gamecode at 12..15, REV at 30, SIG at 44 and FNT_OFFSET
    // at 64 (little-endian).
    fun matches(read: (Long, Int) -> ByteArray?): Boolean {
        // A failed or short read counts as no match instead of throwing on indexing past the end.
        val header = read(0L, 96)?.takeIf { it.size == 96 } ?: return false
        val code = asciiString(header, 12, 4)
        // && binds tighter than ||, so this rejects an unknown game code or a revision byte (read
        // unsigned) other than REV.
        if (code != CODE_SACRED_GOLD && code != CODE_STORM_SILVER || (header[30].toInt() and 0xff) != REV) return false
        // Both u32 fields must match exactly.
        return u32le(header, SIG_OFFSET.toInt()) == SIG && u32le(header, 64) == FNT_OFFSET
    }
    // Synchronous (call off-thread); the ROM is closed before returning, and any failure reads as no match.
    fun matches(rom: Path): Boolean = runCatching {
        // use() closes the ROM even when reading throws.
        FileSystem.SYSTEM.openReadOnly(rom).use { matches(it.cartReader()) }
    }.getOrDefault(false)

}
