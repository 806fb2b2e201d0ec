package com.garromex.app.companion.data

/** One fly spot: [x],[z] on [mapHeader]. [flag] defaults to -1, [nameMap] to [mapHeader] and
 *  [region] to 2. */
data class FlySpot(
    val mapHeader: Int,
    val x: Int,
    val z: Int,
    val flag: Int = -1,
    val nameMap: Int = mapHeader,
    val region: Int = 2,
)
