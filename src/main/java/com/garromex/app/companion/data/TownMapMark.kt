package com.garromex.app.companion.data

/** One Town Map marker: its position, pin [shape] and [palette], [firstArrival],
 * and whether it stays hidden until visited. */
data class TownMapMark(
    val x: Int,
    val y: Int,
    val shape: Int,
    val palette: Int,
    val firstArrival: Int,
    val hiddenUntilVisited: Boolean,
)
