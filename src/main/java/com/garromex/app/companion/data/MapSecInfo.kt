package com.garromex.app.companion.data

/**
 * Name and region map placement of a map section (location).
 */

data class MapSecInfo(
    val name: String,
    val region: Int,
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
)
