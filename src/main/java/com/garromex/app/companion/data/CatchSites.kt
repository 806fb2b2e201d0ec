package com.garromex.app.companion.data

/** Addresses an engine's catch data is read from. */
data class CatchSites(
    val engine: String,
    val refused: Int,
    val baseStats: Long,
    val battleResults: Long,
    val safariPtr: Long = 0,
    val safariOff: Int = 0,
    val safariStatic: Long = 0,
)
