package com.garromex.app.companion.ui

/** One wild-encounter row: method label, species name, icon, level range and rate. */
data class XyWildRow(
    val method: String,
    val name: String,
    val iconAsset: String?,
    val minLevel: Int,
    val maxLevel: Int,
    val percent: Int,
    val species: Int = 0,
)
