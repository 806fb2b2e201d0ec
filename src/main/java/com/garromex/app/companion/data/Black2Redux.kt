package com.garromex.app.companion.data

import kotlinx.datetime.number
import okio.FileSystem
import okio.Path

object Black2Redux {
    /**
     * Detection gate and data cache for Blaze Black 2 (IREO) and Volt White 2
     * (IRDO) v1.4.1, plain and with the Classic / EVLess variants.
     */

    /** Gen V game codes at cart[0xC..0xF]. */
    const val CODE_BLACK2 = "IREO"
    const val CODE_WHITE2 = "IRDO"

    // Each variant's SHA-1 alone, plus the per-game lists.
    const val BLAZE_BLACK2_V1_4_1_SHA1 = "3a51c56e46280edc9bac1c30d0d1ab899b760076"

    /** Blaze Black 2 v1.4.1, Classic × EVLess variants. */
    const val BLAZE_BLACK2_V1_4_1_CLASSIC_SHA1 = "44ad04c37b38ab7c4867b5e5c448ba898b8c36be"
    const val BLAZE_BLACK2_V1_4_1_EVLESS_SHA1 = "4e7401bc9cc5564f7d7d3d9e6da184b54601fc6d"
    const val BLAZE_BLACK2_V1_4_1_CLASSIC_EVLESS_SHA1 = "74b2d4bda1820a7b6ee69bf8397b4eae93e5c07e"
    val BLAZE_BLACK2_SHA1S = listOf(
        BLAZE_BLACK2_V1_4_1_SHA1,
        BLAZE_BLACK2_V1_4_1_CLASSIC_SHA1,
        BLAZE_BLACK2_V1_4_1_EVLESS_SHA1,
        BLAZE_BLACK2_V1_4_1_CLASSIC_EVLESS_SHA1,
    )

    const val VOLT_WHITE2_V1_4_1_SHA1 = "5019476ed4241cfaa66306424a9ba5fd5bd1b053"

    /** Volt White 2 v1.4.1, Classic × EVLess variants. */
    const val VOLT_WHITE2_V1_4_1_CLASSIC_SHA1 = "7e00ac0c387f1db1af8c32ce6a130171457ccb76"
    const val VOLT_WHITE2_V1_4_1_EVLESS_SHA1 = "9cb100024fc19c0e932eac4a4b67b7beccdabb46"
    const val VOLT_WHITE2_V1_4_1_CLASSIC_EVLESS_SHA1 = "a11a10002df36ac48de98887c8f53490ef47c4ca"
    val VOLT_WHITE2_SHA1S = listOf(
        VOLT_WHITE2_V1_4_1_SHA1,
        VOLT_WHITE2_V1_4_1_CLASSIC_SHA1,
        VOLT_WHITE2_V1_4_1_EVLESS_SHA1,
        VOLT_WHITE2_V1_4_1_CLASSIC_EVLESS_SHA1,
    )

    /** Raw Gen V type byte → engine type id. */
    fun type(t: Int): Int = gen5Type(t)

    /** Expected u32LE value at [SIG_OFFSET] for each game. */
    const val SIG_BLACK2: Long = 0x02199740L
    const val SIG_WHITE2: Long = 0x02199780L
    const val SIG_OFFSET: Long = 0xA02E4L  // u32LE compared against SIG_BLACK2 / SIG_WHITE2 (gate)
    const val REV: Int = 0          // rev byte @ cart 0x1E
    /**
     * Added only by the offset functions below, never to SIG_OFFSET.
     */
    private const val ARM9 = 0x4000L                // ARM9 offset in the cart, added to the offsets below
    const val CHART_TYPES = 18    // number of types in the chart
    /** TM/HM move table: [TM_MOVE_COUNT] entries. */
    private const val TM_MOVES = 0x8CC84L
    const val TM_MOVE_COUNT = 101

    /** Engine type id → name. */
    val typeNames: Map<Int, String> = typeNamesGlazed

    /**
     * Gate: the game code at 0xC..0xF (Black 2 "IREO" / White 2 "IRDO"), the rev
     * byte at 0x1E and the u32 at [SIG_OFFSET] must all match one of the two
     * games. Pure over an offset reader so both call sites share one codepath.
     */
    fun matches(read: (offset: Long, len: Int) -> ByteArray?): Boolean = which(read) != null

    /** The matched version's game code, or null. Same gate as [matches], but
     *  reports which of Black 2 / White 2 the ROM is. */
    fun which(read: (offset: Long, len: Int) -> ByteArray?): String? {
        // A missing or short read means no match; an unknown code returns before the rev byte or
        // signature is read.
        val code = read(0xCL, 4)?.takeIf { it.size == 4 }?.asciiString() ?: return null
        // The game code picks which signature the u32 at SIG_OFFSET must equal, so the code check
        // has to come first.
        val sig = when (code) {
            CODE_BLACK2 -> SIG_BLACK2
            CODE_WHITE2 -> SIG_WHITE2
            else -> return null
        }
        // A null or empty read gives null, which never equals REV, so an unreadable rev byte
        // rejects the ROM.
        if (read(0x1EL, 1)?.firstOrNull() != REV.toByte()) return null
        // SIG_OFFSET is read as given, with no ARM9 base and no White 2 shift, unlike the data
        // offsets below.
        val tid = read(SIG_OFFSET, 4)?.takeIf { it.size == 4 } ?: return null
        if (tid.u32le(0) != sig) return null
        return code
    }

    /**
     * Any failure to open or read the file counts as no match rather than an error.
     */
    fun matches(rom: Path): Boolean = runCatching {
        FileSystem.SYSTEM.openReadOnly(rom).use { handle ->
            matches(handle.cartReader())
        }
    }.getOrDefault(false)

    // ── decoded cache ─────────────────────────────────────────────────────────

    class Data(
        val speciesTypes: Map<Int, SpeciesTypes>,
        val moveData: Map<Int, MoveInfo>,
        val moveCategories: Map<Int, Int>,  // keyed by move id
        val typeChart: Map<Int, Int>,
        val machines: IntArray,
        val iconPalettes: ByteArray,                    // [ICON_PALETTES_SIZE] raw palettes
        val itemIcons: Map<Int, Int>,                   // item id -> icon index
        val wildRates: List<IntArray>,                  // encounter-rate rows
    ) {
        /** Encounter-rate row picked by the current month (cycling over 4 rows).
         *  Empty when that row is missing. */
        fun wildRateWords(): IntArray =
            wildRates.getOrNull((localNow().month.number - 1) % 4) ?: IntArray(0)
    }

    /** Latest decoded data, or null. */
    @Volatile
    var data: Data? = null

    // ── per-version static offsets ────────────────────────────────────────────
    // White 2 reads these at the Black 2 offset plus [WHITE2_SHIFT].
    private const val WHITE2_SHIFT = 44L

    private const val ICON_PALETTES = 0x8C54CL      // palettes, ICON_PALETTES_SIZE bytes
    const val ICON_PALETTES_SIZE = 0x2F4
    private const val ITEM_ICONS = 0x8CD50L         // item icon indices

    /**
     * Black 2: 0x8C54C + 0x4000 = 0x9054C; White 2 adds 44 (0x2C), giving 0x90578.
     */
    fun iconPalettesOffset(white2: Boolean) = ICON_PALETTES + ARM9 + if (white2) WHITE2_SHIFT else 0
    /**
     * Black 2: 0x8CD50 + 0x4000 = 0x90D50; White 2: 0x90D7C.
     */
    fun itemIconsOffset(white2: Boolean) = ITEM_ICONS + ARM9 + if (white2) WHITE2_SHIFT else 0
    /**
     * Black 2: 0x8CC84 + 0x4000 = 0x90C84; White 2: 0x90CB0. The table holds TM_MOVE_COUNT entries
     * from there.
     */
    fun tmMovesOffset(white2: Boolean) = TM_MOVES + ARM9 + if (white2) WHITE2_SHIFT else 0
}
