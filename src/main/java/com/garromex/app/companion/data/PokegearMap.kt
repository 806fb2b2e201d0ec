package com.garromex.app.companion.data

/** The Heart Gold PokéGear map's files that [NdsArt] extracts from the cart. */
object PokegearMap {
    /** The raw palette file of PokéGear skin [index]. */
    fun palette(index: Int): String = "nds/heartgold/pgmap_pal_$index.bin"

    /** The region-map image name of cursor frame [frame]. */
    fun cursor(frame: Int): String = "hg_cursor_$frame"

    /** The place id of PokéGear map block ([x], [y]), or null where no place is known there. */
    fun placeAt(x: Int, y: Int): Int? = pokegearPlacesHeartGold[x to y]

    /** The PokéGear map as a region map: one cell per map block holding its place, named by the
     *  cart's place names; null while no block's place is known (the tree holds none). */
    fun model(): RegionMapModel? {
        val places = pokegearPlacesHeartGold.takeIf { it.isNotEmpty() } ?: return null
        val w = places.keys.maxOf { it.first } + 1
        val h = places.keys.maxOf { it.second } + 1
        val cells = ByteArray(w * h * 2) { 0xFF.toByte() }
        for ((xy, place) in places) {
            val at = (xy.second * w + xy.first) * 2
            cells[at] = place.toByte(); cells[at + 1] = (place ushr 8).toByte()
        }
        return RegionMapModel(arrayOf("heartgold_pokegear"),
            places.values.associateWith { MapSecInfo(NdsArt.names?.place(it) ?: "", 0, 0, 0, 0, 0) },
            listOf(RegionLayout(0, 0, w, h, 0xFFFF, listOf(cells), 2)))
    }
}

/**
 * The place of each PokéGear map block. The tree holds no values for it, so it is empty (like
 * worldMapHeartGold in AbsentTables.kt, read on every sample): the reader falls back to no place.
 */
val pokegearPlacesHeartGold: Map<Pair<Int, Int>, Int> = emptyMap()
