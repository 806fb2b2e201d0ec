package com.garromex.app.companion.data

/** Location and shape of a fly spot table. */
data class FlySpots(
    val addr: Long,   // table start
    val count: Int,   // number of entries
    val stride: Int,  // bytes per entry
)
