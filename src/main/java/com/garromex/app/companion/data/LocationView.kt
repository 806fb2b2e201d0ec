package com.garromex.app.companion.data

/**
 * Where the player is: the map section's name, its region (null when unknown) and the section's
 * place on the region map (x, y, width, height in region-map tiles; zero when unknown).
 */
data class LocationView(
    val mapSecName: String,
    val region: String?,
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
)
