package com.garromex.app.companion.data

/**
 * What the game's own PC menu needs: the callback2 word that must hold [fieldCallback2], the
 * battle flag byte, the map type byte, and the map-allowed and unlocked checks.
 */
data class NativePcMenu(
    val callback2Address: Long,
    val fieldCallback2: Long,
    val battleFlagAddress: Long,
    val mapTypeAddress: Long,
    val mapAllowed: Long,
    val unlocked: Long,
)
