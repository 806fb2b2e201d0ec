package com.garromex.app.companion.data

/** One Town Map marker: its isometric position, pin shape ([mapIndex]) and palette ([variant]),
 * the flag of its first arrival ([flyIndex]), and whether it stays hidden until visited
 * ([spawnsFlycon]). */
data class TownMapMark(
    val xIsometric: Int,
    val yIsometric: Int,
    val mapIndex: Int,
    val variant: Int,
    val flyIndex: Int,
    val spawnsFlycon: Boolean,
)
