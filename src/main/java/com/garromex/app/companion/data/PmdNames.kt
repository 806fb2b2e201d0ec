package com.garromex.app.companion.data

/*
 * The Mystery Dungeon lookups of the DUNGEON and JOBS pages, on the running game's tables
 * (Red Rescue Team, Explorers of Time/Darkness, Explorers of Sky).
 */

/** The full PP of [moveId] in the running Mystery Dungeon game; 0 when the table has none. */
fun pmdMovePp(moveId: Int): Int = when {
    activeGame == GameKind.PMD_SKY -> movePpPmdSky
    activeGame.isPmdTd -> movePpPmdTd
    else -> movePpPmdRed
}[moveId] ?: 0

/**
 * A dungeon floor as the game names it: the dungeon's name, then `nF` on floors that go upward
 * and `BnF` on those that go down. Null for a dungeon the tables do not name.
 */
fun pmdFloorName(dungeonId: Int, floor: Int): String? {
    val (names, up) = when {
        activeGame == GameKind.PMD_SKY -> dungeonNamesPmdSky to dungeonGoesUpPmdSky
        activeGame.isPmdTd ->
            (if (PmdTd.europe) dungeonNamesPmdTd + dungeonNamesPmdTdEurope else dungeonNamesPmdTd) to dungeonGoesUpPmdTd
        else -> dungeonNamesPmdRed to dungeonGoesUpPmdRed
    }
    val name = names[dungeonId] ?: return null
    return if (dungeonId in up) "$name ${floor}F" else "$name B${floor}F"
}
