package com.garromex.app.companion.data

/**
 * In-game Trainer Card layout for one save family: the offsets, flags and vars the card is
 * read from and written to. Pure data, so it lives in `data` and the card sheet in `ui` renders it.
 */
data class TrainerCardSave(
    val style: CardStyle,
    /** Offset of the game stats block. */
    val gameStatsOff: Long,
    /** Offset of the flags block. */
    val flagsOff: Long,
    /** Offset of the vars block. */
    val varsOff: Long,
    val badgeFlag: Int,
    val pokedexFlag: Int,
    val nationalMagicOff: Long,
    val nationalMagic: Int,
    val nationalVar: Int,
    /** Value [nationalVar] must hold. */
    val nationalVarValue: Int,
    val nationalFlag: Int,
    /** Caught and seen Pokédex bitmaps. */
    val dexFlags: DexFlags,
    val nationalAlways: Boolean = false,
    /** National Dex size. */
    val nationalCount: Int = 386,
    /** Species of the regional Pokédex. */
    val regionalDex: IntArray,
    val frontierSymbolFlag: Int = -1,
    val museumWinnersOff: Long = -1L,
    val frontierBpOff: Long = -1L,
    val stickerVar: Int = -1,
    val extraStarFlag: Int = -1,
    val caughtOnly: Boolean = false,
    val regionalStrayBit: Boolean = false,
    val allRegionalDrop: Int = 2,
    val drawnStarFlags: List<Int>? = null,
    /** Size of the flag block in bytes. */
    val flagBytes: Int = 300,
    /** Regional species left out of the all-regional check. */
    val allRegionalSkip: Set<Int> = emptySet(),
    val frontierRecordOffs: List<Long> = emptyList(),
    val achievementBitsOff: Long = -1L,
    val achievementMagicOff: Long = -1L,
    val achievementIds: IntArray = intArrayOf(),
    val achievementsNeeded: Int = 80,
    val nationalFlagOnly: Boolean = false,
    val allCaughtStar: IntArray? = null,
    val linkLines: Boolean = true,
    val iconVar: Int = -1,
    val tintVar: Int = -1,
    val monIconTable: Long = 0L,
    val monPaletteTable: Long = 0L,
)
