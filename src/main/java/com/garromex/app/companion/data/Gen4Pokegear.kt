package com.garromex.app.companion.data

/**
 * Field-system offsets used to locate the player on the map, together with
 * the main-matrix headers and the world-map lookup table.
 */
data class Gen4Pokegear(
    val fieldSystemPtr: Long,
    val offPlayerAvatar: Int = 0x40,
    val offAvatarMapObject: Int = 0x30,
    val offObjectX: Int = 0x64,
    val offObjectZ: Int = 0x6C,
    val offSpecialSpawn: Int = 0x50,
    val mainMatrixHeaders: Set<Int>,
    val worldMap: Map<Int, Pair<Int, Int>>,
)
