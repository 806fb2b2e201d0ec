package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path

/**
 * Detection constants and table offsets for Renegade Platinum ROMs, plus the
 * process-global [data] cache.
 */
object RenegadePlatinum {
    // Game code stored in the ROM header at offset 0xC, 4 bytes.
    const val CODE: String = "CPUE"

    // Signature word checked at [SIG_OFFSET] for revision [REV].
    const val SIG_OFFSET: Long = 2232416L
    const val SIG: Long = 35561345L

    // Header byte 0x1E identifies the revision.
    const val REV: Int = 1

    const val V1_2_0_SHA1: String = "381f9eef44564602a5f6469ee8c390fbb8ebac3a"

    const val V1_3_0_SHA1: String = "d4ee068b7e0a19a848436369f145e3154afe13ca"
    const val V1_3_0_CLASSIC_SHA1: String = "8b9d933ed88dd5bffed1e96e229db568b5dad237"
    const val V1_3_0_SHINY_4096_SHA1: String =
        "f4011800c9513892d862e71c93a08eaf7056acec"
    const val V1_3_0_SHINY_8192_SHA1: String =
        "51bff1a74f5759ed799a9698c3df21ab07269507"
    const val V1_3_0_SPEED_UP_SHA1: String =
        "b26f7412bbd3309a1638c571864ea0b6cb71d20e"
    val V1_3_0_PATCH_SHA1S: List<String> = listOf(
        V1_3_0_CLASSIC_SHA1,
        V1_3_0_SHINY_4096_SHA1,
        V1_3_0_SHINY_8192_SHA1,
        V1_3_0_SPEED_UP_SHA1,
    )

    // Offsets for the Following build, identified by revision byte [FOLLOWING_REV].
    const val FOLLOWING_TYPE_CHART_OFFSET: Long = 12702268L
    const val FOLLOWING_SIG_OFFSET: Long = 12702272L
    const val FOLLOWING_SIG: Long = 33556993L
    const val FOLLOWING_REV: Int = 0
    const val FOLLOWING_V1_2_0_SHA1: String = "9fe37a855782265c8567d5d19aebe6a8ebae9bd6"

    const val TYPE_CHART_OFFSET: Long = 2817024L

    val typeNames: Map<Int, String> = typeNamesGlazed

    const val MAP_HEADERS_OFFSET: Long = 958492L
    const val MAP_HEADER_COUNT: Int = 593

    const val TM_MOVES_OFFSET: Long = 1002492L

    const val ICON_PALETTES_OFFSET: Long = 1001344L
    const val ICON_PALETTES_SIZE: Int = 540

    // Leading (attacker, defender, multiplier) entries of the type chart, used to confirm
    // the Following chart offset.
    private val CHART_HEAD = byteArrayOf(0, 0, 10, 0, 1, 10, 0, 2, 10, 0, 3, 10)

    /**
     * Volatile makes a newly assigned Data visible to readers on other threads.
     */
    @Volatile
    var data: Data? = null

    class Data(
        val speciesTypes: Map<Int, SpeciesTypes>,
        val moveData: Map<Int, MoveInfo>,
        val moveCategories: Map<Int, Int>,
        val typeChart: Map<Int, Int>,
        val machines: IntArray,
        val iconPalettes: ByteArray,
        val wildRates: IntArray,
    )

    /**
     * True exactly when typeChartOffset finds an offset, so both overloads share one detection
     * path.
     */
    fun matches(read: (Long, Int) -> ByteArray?): Boolean = typeChartOffset(read) != null

    /**
     * Returns the type chart offset for the detected revision, or null when the ROM is not
     * a recognised Renegade Platinum build.
     */
    fun typeChartOffset(read: (Long, Int) -> ByteArray?): Long? {
        // A short or failed read gives null, so a partial code is never compared.
        val code = read(12L, 4)?.takeIf { bytes -> bytes.size == 4 } ?: return null
        if (code.asciiString() != CODE) return null
        // Header byte 0x1E picks the check: revision 1 must carry the signature word, revision 0
        // must carry the chart head, and any other value rejects the ROM.
        return when (read(30L, 1)?.firstOrNull()?.toInt()) {
            REV -> TYPE_CHART_OFFSET.takeIf {
                // The signature is read little-endian. A short read compares null with SIG and
                // fails.
                read(SIG_OFFSET, 4)?.takeIf { bytes -> bytes.size == 4 }
                    ?.let { bytes -> u32le(bytes, 0) } == SIG
            }
            FOLLOWING_REV -> FOLLOWING_TYPE_CHART_OFFSET.takeIf {
                // contentEquals on a null read yields null, so only an exact 12-byte match (four
                // chart triples) passes.
                read(FOLLOWING_TYPE_CHART_OFFSET, 12)?.contentEquals(CHART_HEAD) == true
            }
            else -> null
        }
    }

    // Any failure while opening or reading the file counts as no match.
    fun matches(rom: Path): Boolean = runCatching {
        FileSystem.SYSTEM.openReadOnly(rom).use { matches(it.cartReader()) }
    }.getOrDefault(false)
}
