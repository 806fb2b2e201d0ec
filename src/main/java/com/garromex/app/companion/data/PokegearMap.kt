package com.garromex.app.companion.data

/** The Heart Gold PokéGear map's files that [NdsArt] extracts from the cart. */
object PokegearMap {
    /** The raw palette file of PokéGear skin [index]. */
    fun palette(index: Int): String = "nds/heartgold/pgmap_pal_$index.bin"

    /** The region-map image name of cursor frame [frame]. */
    fun cursor(frame: Int): String = "hg_cursor_$frame"
}
