package com.garromex.app.companion.data

/** The Heart Gold PokéGear map's files that [NdsArt] extracts from the cart. */
object PokegearMap {
    /** The raw palette file of PokéGear skin [index]. */
    fun palette(index: Int): String = "nds/heartgold/pgmap_pal_$index.bin"

    /** The region-map image name of cursor frame [frame]. */
    fun cursor(frame: Int): String = "hg_cursor_$frame"

    /** The place id of PokéGear map block ([x], [y]), or null where no place is known there. */
    fun placeAt(x: Int, y: Int): Int? = pokegearPlacesHeartGold[x to y]
}

/**
 * The place of each PokéGear map block. The tree holds no values for it, so it is empty (like
 * worldMapHeartGold in AbsentTables.kt, read on every sample): the reader falls back to no place.
 */
val pokegearPlacesHeartGold: Map<Pair<Int, Int>, Int> = emptyMap()
