package com.garromex.app.companion.data

/**
 * Where one dex's seen / caught flags live in a save block, plus the settings
 * that say how to read them.
 *
 * @param block block carrying the dex flags.
 * @param firstBit bit index of the first valid dex entry.
 */
data class DexFlags(
    val block: DexFlagBlock,
    val seen: Long,
    val caught: Long,
    val bytes: Int,
    val seenCopies: List<Long> = emptyList(),
    val firstBit: Int = 1,
    val seenLevels: Boolean = false,
    val caughtRegions: List<Long> = emptyList(),
    val caughtFromLevel: Boolean = false,
    val bySpecies: Boolean = false,
    val seenOrCaught: Boolean = false,
)

/**
 * FireRed's dex flags: the dex sits at 0x18 in save block 2, caught at 0x28 and seen at 0x5C,
 * 0x182 bits (49 bytes) each.
 */
val FIRERED_DEX_FLAGS = DexFlags(block = DexFlagBlock.SAVE_BLOCK_2, seen = 0x5C, caught = 0x28, bytes = 49)
