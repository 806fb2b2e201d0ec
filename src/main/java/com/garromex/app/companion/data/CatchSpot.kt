package com.garromex.app.companion.data

/** Where and how a species can be encountered. */
data class CatchSpot(
    val mapsec: Int,
    val method: WildMethod,
    val minLevel: Int,
    val maxLevel: Int,
    val percent: Int,
    val times: Int,
)
