package com.garromex.app.companion.ui

/** One party member of a boss trainer. */
data class XyBossMon(
    val species: Int,
    val name: String,
    /** Name of the icon asset, if there is one. */
    val iconAsset: String?,
    val level: Int,
    val types: List<String>,
    val moves: List<String>,
)
