/*
 * Identifies which build of the hack a cartridge image is and maps species, item and table numbers
 * to the hack's own numbering. buildOf checks the cartridge header, narrows the builds by ARM9
 * size, then picks the one whose ARM9 CRC-32 matches, trying kitBuilds before the built-in list.
 * The build and its loaded Data live in the volatile build and data fields. speciesOf and
 * nationalOf read data, so new species map to 0 until it is set.
 */
package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path

/** Boundless Black 2 (a Black 2 ROM hack), builds v1.0, v1.0.8 and v1.0.9: build detection from the
 *  header and the ARM9 CRC, plus the species, item icon and table line numbering of the hack. */
object BoundlessBlack2 {
    const val CODE = "IMWE"
    private const val TITLE = "POKEMON B2"

    const val SIG_OFFSET = 0x20L
    const val SIG_ARM9_OFFSET = 0x1D0DA000L
    const val SIG_ARM9_SIZE = 589988L
    const val V1_0_SHA1 = "1db491164c7d9475bfd19dfcf328a710489a1981"
    const val V1_0_8_SHA1 = "381dba947f2f8b9429ac31a816cd5e72313e2550"
    const val V1_0_9_SHA1 = "991eeed0106c972e325f1da3c90b2760769712ff"

    /**
     * Per-build offsets. ramShift moves the flag banks and dex addresses, so v1.0.8's 0x74 puts
     * dexHeader at 0x2208804 + 0x74 = 0x2208878.
     */
    class Build(
        val version: String,
        val sha1: String,
        /** CRC-32 of the whole ARM9 blob. */
        val arm9Crc: Long,
        val chart: Int,
        val newSpecies: Int,
        val itemIconGaps: Int,
        val itemIconGapCount: Int,
        val newMachines: Int,
        val itcmInArm9: Int,
        val ramShift: Long,
        val arm9Size: Long = SIG_ARM9_SIZE,
    ) {
        /**
         * Two flag ranges, 0x3000–0x33FF and 0x3400–0x3FFF, each with its base address moved by
         * ramShift.
         */
        val flagBanks = listOf(
            Gen5FlagBank(0x3000, 0x33FF, 0x220B680L + ramShift),
            Gen5FlagBank(0x3400, 0x3FFF, 0x220B3E8L + ramShift),
        )
        val dexHeader get() = 0x2208804L + ramShift
        val dexData get() = 0x2208904L + ramShift
    }

    val V1_0 = Build(
        "v1.0", V1_0_SHA1, 2741506543L,
        chart = 0x000ADCB2,
        newSpecies = 0x000A3DD2,
        itemIconGaps = 0x000B074A,
        itemIconGapCount = 0x00000120,
        newMachines = 0x000B0ADA,
        itcmInArm9 = 0x000BB8DC, ramShift = 0,
    )

    val V1_0_8 = Build(
        "v1.0.8", V1_0_8_SHA1, 1469104169L,
        chart = 0x000ADD26,
        newSpecies = 0x000A3E46,
        itemIconGaps = 0x000B07C4,
        itemIconGapCount = 0x0000011F,
        newMachines = 0x000B0B52,
        itcmInArm9 = 0x000BB9B4, ramShift = 0x74,
    )

    val V1_0_9 = Build(
        "v1.0.9", V1_0_9_SHA1, 3915395616L,
        chart = 0x000ADD26,
        newSpecies = 0x000A3E46,
        itemIconGaps = 0x000B07C4,
        itemIconGapCount = 0x0000011F,
        newMachines = 0x000B0B52,
        itcmInArm9 = 0x000BBBB4, ramShift = 0x74,
        arm9Size = 590500,
    )

    /**
     * Order matters: UNSUPPORTED_BUILD names the last entry as the one PATCH A ROM makes, and
     * among equal-size candidates the first CRC match wins.
     */
    val BUILDS = listOf(V1_0, V1_0_8, V1_0_9)

    /** Builds supplied at runtime; they are checked before the built-in ones. */
    @Volatile var kitBuilds: List<Build> = emptyList()

    /**
     * Volatile, so a value written on one thread is seen by readers on other threads.
     */
    @Volatile var build: Build? = null
    @Volatile var data: Data? = null

    /**
     * With the three built-ins this reads "v1.0, v1.0.8 and v1.0.9 are (PATCH A ROM makes v1.0.9
     * from a clean Black 2)".
     */
    val UNSUPPORTED_BUILD get() =
        "this Boundless Black 2 build isn't supported: ${BUILDS.dropLast(1).joinToString(", ") { it.version }} and ${BUILDS.last().version} are (PATCH A ROM makes ${BUILDS.last().version} from a clean Black 2)"

    /**
     * speciesByNational inverts national; if two species share a national number, associate keeps
     * the later one.
     */
    class Data(
        val build: Build,
        val tables: Black2Redux.Data,
        val national: Map<Int, Int>,
        val newMachines: Map<Int, Int>,
        val zonePlaces: Map<Int, Int>,
        val townMapPlaces: List<Gen5TownMapPlace> = emptyList(),
        val townMapZones: IntArray = IntArray(0),
        val flySpots: List<FlySpot> = emptyList(),
        /** ITCM keep segment; empty by default. */
        val itcm: ByteArray = ByteArray(0),
    ) { val speciesByNational = national.entries.associate { (n, s) -> s to n } }

    const val FIRST_NEW_SPECIES = 710
    const val NEW_DESCRIPTIONS = 733
    const val NEW_FRONTS = 15065
    const val LAST_ITEM = 1178
    const val NEW_ICON_SHIFT = 41
    const val LAST_SPECIES = 1085
    const val LAST_NATIONAL = 1025
    /**
     * 1085 - 710 + 1 = 376 new species.
     */
    const val NEW_SPECIES_COUNT = LAST_SPECIES - FIRST_NEW_SPECIES + 1
    const val NEW_MACHINE_COUNT = 25
    const val DEX_SET_BYTES = 154
    const val LAST_RETAIL_ITEM = 638
    const val NEW_ITEM_ICONS = 1025
    const val REV = 0

    /**
     * Equal to NEW_CATEGORIES; nationalOf treats species below it as their own national number.
     */
    private val RETAIL_SPECIES_END = 650
    const val NEW_CATEGORIES = 650
    const val TOWN_MAP_PLACES = 1
    const val TOWN_MAP_WIDTH = 512
    const val TOWN_MAP_PALETTE = 21
    const val TOWN_MAP_TILES = 22
    const val TOWN_MAP_PICTURE = 23
    const val TOWN_MAP_SCREEN = 24

    const val ITCM_KEEP_ADDR = 0x01FFC000
    const val ITCM_KEEP_LEN = 0x2000

    const val CHART_TYPES = 18

    /**
     * Returns null on a short header or read, or on any header mismatch. The standard DS header
     * fields are checked: game code at 0xC, version byte at 0x1E, title at 0x0, ARM9 offset at
     * 0x20 and ARM9 size at 0x2C.
     */
    fun buildOf(read: (Long, Int) -> ByteArray?): Build? {
        val head = read(0, 48)?.takeIf { it.size == 48 } ?: return null
        if (head.asciiString(0xC, 4) != CODE || head[0x1E].toInt() and 0xFF != REV) return null
        if (head.asciiString(0x0, 10) != TITLE) return null
        if (head.u32le(0x20) != SIG_ARM9_OFFSET) return null
        val arm9Size = head.u32le(0x2C)
        // The ARM9 size narrows the candidates; the CRC of the whole ARM9 picks the build.
        val candidates = (kitBuilds + BUILDS).filter { it.arm9Size == arm9Size }
        if (candidates.isEmpty()) return null
        // The whole ARM9 must be read, otherwise the result is null. The CRC is computed again for
        // each candidate tried.
        return arm9Size.toInt().let { read(SIG_ARM9_OFFSET, it)?.takeIf { b -> b.size == it } }
            ?.let { arm9 -> candidates.firstOrNull { it.arm9Crc == crc32(arm9) } }
    }

    /**
     * Skips the version, offset, size and CRC checks, so it is also true for builds buildOf
     * rejects.
     */
    fun isAnyBuild(read: (Long, Int) -> ByteArray?): Boolean {
        val head = read(0, 48)?.takeIf { it.size == 48 } ?: return false
        return head.asciiString(0xC, 4) == CODE && head.asciiString(0x0, 10) == TITLE
    }

    fun matches(read: (Long, Int) -> ByteArray?): Boolean = buildOf(read) != null

    /** Flags that mark town map places: the shown-by flag of kind 4 places, else the own flag of
     *  kinds 0, 3 and 5. */
    fun markFlags(places: List<Gen5TownMapPlace>): List<Int> = places.mapNotNull { place ->
        if (place.kind == 4) place.shownBy.takeIf { it in 0 until 0xF000 }
        else if (place.flag >= 0 && place.kind in intArrayOf(0, 3, 5)) place.flag
        else null
    }.distinct()

    /**
     * Any exception from opening or reading the file yields null.
     */
    fun buildOf(rom: Path): Build? =
        runCatching { FileSystem.SYSTEM.openReadOnly(rom).use { buildOf(it.cartReader()) } }.getOrNull()

    fun matches(rom: Path): Boolean = buildOf(rom) != null

    /** Icon pair of a new item, packed as (first shl 16 or second); null outside the new items
     *  or in a gap. */
    fun newItemIcon(item: Int, gaps: IntArray): Int? {
        // Items 534 and 535 take slots 0 and 1. Any other item in 639..1178 that isn't a gap gets
        // item - 637 minus the gaps below it. For example, 639 with no gaps gives slot 2 and icon
        // 4, which packs as (1029 shl 16) or 1030.
        val slot = when (item) {
            534 -> 0
            535 -> 1
            else -> {
                // The infix shl and or below evaluate left to right, so the first icon lands in
                // the high 16 bits.
                if (item !in LAST_RETAIL_ITEM + 1..LAST_ITEM || item in gaps) return null
                (item - (LAST_RETAIL_ITEM - 1)) - gaps.count { it < item }
            }
        }
        val icon = slot * 2
        return (icon + NEW_ITEM_ICONS) shl 16 or (icon + NEW_ITEM_ICONS + 1)
    }

    /**
     * Numbers 650 and above need the loaded data; an unknown number gives 0.
     */
    fun speciesOf(national: Int): Int =
        if (national < NEW_CATEGORIES) national else data?.speciesByNational?.get(national) ?: 0

    // Species 650-709 have no national number; new species from 710 on map through the data.
    fun nationalOf(species: Int): Int = when {
        species < RETAIL_SPECIES_END -> species
        species < FIRST_NEW_SPECIES -> 0
        else -> data?.national?.get(species) ?: 0
    }

    fun categoryLine(species: Int): Int = if (species < FIRST_NEW_SPECIES) species else species - 60

    /**
     * 710 maps to 733 (NEW_DESCRIPTIONS). In iconNumber, 710 maps to 751, shifted by
     * NEW_ICON_SHIFT.
     */
    fun descriptionLine(species: Int) = if (species < FIRST_NEW_SPECIES) species else species + 23
    fun iconNumber(species: Int) = if (species < FIRST_NEW_SPECIES) species else species + 41

    /**
     * Each species takes 20 members. Retail 709 starts at 14180, and 710 starts at 15065
     * (NEW_FRONTS).
     */
    fun frontMember(species: Int) =
        if (species < FIRST_NEW_SPECIES) species * 20 else 15065 + (species - FIRST_NEW_SPECIES) * 20

}
