package com.garromex.app.companion.data

/**
 * Pointer-chain offsets and map tables for a Gen 4 game; generated equality compares grid by array
 * reference, not contents.
 */
data class Gen4TownMap(
    /** Byte address of the game's fieldSystem struct — the root the chain walks from. */
    val fieldSystemPtr: Long,
    val offLocation: Int = 28,
    val offPlayerAvatar: Int = 60,
    val offAvatarMapObject: Int = 48,
    val offObjectX: Int = 100,
    val offObjectZ: Int = 108,
    val offExitLocation: Int = 80,
    val varsOff: Int = 3500,
    val numVars: Int = 288,
    val firstArrivalFlag: Int = 2480,
    val mainMatrixHeaders: Set<Int>,
    val headerPlaces: Map<Int, Int>,
    val grid: ByteArray,
)
