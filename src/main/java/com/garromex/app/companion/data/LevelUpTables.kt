package com.garromex.app.companion.data

/**
 * Where a game keeps what levelling up needs: the PC storage pointer, the battle move table
 * ([moveStride] bytes a move, PP at [movePpOff]), the species names ([speciesNameStride] bytes
 * each) and the Everstone's item id.
 */
data class LevelUpTables(
    val storagePtr: Long,
    val battleMoves: Long,
    val speciesNames: Long,
    val everstone: Int,
    val moveStride: Int = 12,
    val movePpOff: Int = 4,
    val speciesNameStride: Int = 11,
)
