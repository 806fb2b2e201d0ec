package com.garromex.app.companion

/**
 * Any nonzero battleState means in battle, and then menuOpen and mapOpen are ignored.
 */
private val BATTLE_WAITS = setOf(2, 3, 6, 5, 4)

/**
 * Whether smart fast-forward holds off: while [battleWaiting], in a battle state listed in
 * BATTLE_WAITS, or outside battle while a menu or the map is open.
 */
fun smartSlows(battleState: Int, menuOpen: Boolean, mapOpen: Boolean, battleWaiting: Boolean = false): Boolean =
    battleWaiting || (if (battleState != 0) battleState in BATTLE_WAITS else menuOpen || mapOpen)
