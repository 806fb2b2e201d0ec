package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path

/**
 * Constants and species-index mapping for the Heartfelt Gold ROM. National dex
 * numbers above 493 sit `NATIONAL_SHIFT` species indices further on, so the
 * mapping is one constant instead of a table.
 */
object HeartfeltGold {

    /** Known ROM dumps by SHA-1. */
    val SHA1S = listOf(
        "b2b27aeb2cfbadaaf577083344492cdf2b63ea71",
        "2eaffaa52298ec1adc646d75ed077bfb76e330aa",
    )

    /** Highest national dex number. */
    const val LAST_NATIONAL = 1025

    /** `species = national + 50` for every national dex above 493 (Arceus). */
    const val NATIONAL_SHIFT = 50

    /** Highest species index in the ROM. */
    const val LAST_SPECIES = 1534

    /** Species index of the last shifted national dex entry. */
    const val LAST_NATIONAL_SPECIES = LAST_NATIONAL + NATIONAL_SHIFT

    val typeNames: Map<Int, String> = typeNamesGlazed

    @Volatile
    var data: Data? = null

    const val CODE = "IPKE"
    const val SIG_OFFSET = 44L
    const val SIG = 1122040L

    const val REV = 0
    const val V1_0_15_SHA1 = "b2b27aeb2cfbadaaf577083344492cdf2b63ea71"
    const val V1_0_15_ZOOMED_IN_SHA1 = "2eaffaa52298ec1adc646d75ed077bfb76e330aa"

    const val OVERLAY_TABLE_SIZE = 4864

    const val ICON_PALETTE_FILE = "/a/0/2/8"
    const val ICON_PALETTE_MEMBER = 9
    const val MAP_HEADERS_OFFSET = 1027040L
    const val MAP_HEADER_COUNT = 540
    const val TYPE_CHART_OFFSET = 3950208L

    /**
     * Needs a full 96-byte header, so a null or short read is not a match. The game code, the
     * revision byte at 30 and the words at 44 and 84 must all agree.
     */
    fun matches(read: (Long, Int) -> ByteArray?): Boolean {
        val h = read(0L, 96) ?: return false
        if (h.size != 96) return false
        val rev = h[30].toInt() and 0xFF
        return h.asciiString(12, 4) == CODE &&
            rev == REV &&
            h.u32le(44) == SIG &&
            h.u32le(84) == OVERLAY_TABLE_SIZE.toLong()
    }

    /** Reads the ROM header from [rom]; false if it cannot be read. */
    fun matches(rom: Path): Boolean = runCatching {
        FileSystem.SYSTEM.openReadOnly(rom).use { h -> matches(h.cartReader()) }
    }.getOrDefault(false)

    /**
     * Species 494 to 543 have no national number and give 0, as does anything past
     * LAST_NATIONAL_SPECIES. Species 544 gives 494, and 1075 gives 1025.
     */
    fun nationalOf(species: Int): Int = when (species) {
        in 1..493 -> species
        in (494 + NATIONAL_SHIFT)..LAST_NATIONAL_SPECIES -> species - NATIONAL_SHIFT
        else -> 0
    }

    /**
     * Inverse of nationalOf: 494 gives 544 and 1025 gives 1075. Zero, negatives and numbers past
     * LAST_NATIONAL give 0.
     */
    fun speciesOf(national: Int): Int = when (national) {
        in 1..493 -> national
        in 494..LAST_NATIONAL -> national + NATIONAL_SHIFT
        else -> 0
    }

    class Data(
        val speciesTypes: Map<Int, SpeciesTypes>,
        val moveData: Map<Int, MoveInfo>,
        val moveCategories: Map<Int, Int>,
        val typeChart: Map<Int, Int>,
        val wildRates: IntArray = IntArray(0),
    )
}
