package com.garromex.app.companion.data

/**
 * Per-version table offsets + dex↔internal mappings for the Pokédex editor.
 */
data class Gen1DexTables(
    /** base_stats region [start, end). */
    val baseStats: Pair<Int, Int>,
    /** Dex entry pointers (2 bytes / species). */
    val dexEntries: Pair<Int, Int>,
    /** SGB monster-palette ids, one byte per internal species slot. */
    val monPalettes: Pair<Int, Int>,
    /** GBC CgbMonsterPalettes table. */
    val superPalettes: Pair<Int, Int>,
    /** Pics bank + per-tile bank breaks. */
    val picBank: Int,
    val picBankLimits: IntArray,
    /** Linear offset of KabutopsPicFront. */
    val fossilKabutops: Int,
    /** Bank holding KabutopsPicFront. */
    val fossilKabutopsBank: Int,
    /** The internal↔Dex id mapping. */
    val internalToDex: IntArray,
    val owned: Long,
    val seen: Long,
    /** Show heights/weights in metric units. */
    val metric: Boolean = false,
    /** Character table the cartridge's dex screen is laid out in (see [Gen1Charset]). */
    val charset: Gen1Charset = Gen1Charset.EN,
    /** MewBaseStats region and the bank of MewPicFront. */
    val mewBaseStats: Pair<Int, Int>? = null,
    val mewPicBank: Int = 0,
    /** Bytes per base_stats entry. */
    val baseStatsSize: Int = 28,
    /** Offset of the single tile-bank byte sitting BEFORE PicPointers (not counted in the table). */
    val picBankOffset: Int = -1,
    /** DexEntries pointer table + where the authored keys live; null = no key editing. */
    val dexEntryData: Pair<Int, Int>? = null,
    /** Category id → single-char number remap. */
    val categoryMapping: Pair<Int, Int>? = null,
    /** The category-name strings. */
    val categoryStrings: Pair<Int, Int>? = null,
    /** "text_far <addr>" bank byte per DexEntries slot. */
    val textFar: Int = 23,
    /** Linear offsets of EvosMoves / TMHMMoves main tables; null if unused. */
    val evosMoves: Pair<Int, Int>? = null,
    val tmMoves: Pair<Int, Int>? = null,
    /** Dex mapper knobs. */
    val dexCount: Int = 151,
    val flagBytes: Int = 19,
    /** Mask for the high bit of the last flag byte, or 0. */
    val seenLastByte: Long = 0L,
    /** Optional whitelist of listed slots. */
    val listed: Set<Int>? = null,
    /** Per-version punch-card remaps. */
    val flagSlot: Map<Int, Int> = emptyMap(),
    val entrySlot: Map<Int, Int> = emptyMap(),
    /** Offset of a raw pic-bank byte, or -1. */
    val rawPicBankOffset: Int = -1,
    /** Whether the category string + key byte + height follow the number inline. */
    val inlineText: Boolean = false,
    /** Banks of the pics moved out of the stock layout (0 = none). */
    val altPicBank: Int = 0,
    val iconBank: Int = 0,
    val extraBank: Int = 0,
    /** Dex names, measures and texts kept in their own tables, and the texts' bank; null/0 = none. */
    val dexNames: Pair<Int, Int>? = null,
    val dexMeasures: Pair<Int, Int>? = null,
    val dexTexts: Pair<Int, Int>? = null,
    val dexTextBank: Int = 0,
    /** Whether the dex screen uses the alternative layout. */
    val altDexLayout: Boolean = false,
)
