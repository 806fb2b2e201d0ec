package com.garromex.app.companion.data

/**
 * The region map read from the running ROM, which [activeRegionMap] prefers where the game
 * [readsRomRegionMap]: its images, sections and layouts. [current] stays null until a reader
 * sets it (nothing in the tree decodes one yet), so the built-in layouts are used.
 */
object RomRegionMap {
    @Volatile var current: Decoded? = null

    /** One decoded map: image names, sections by id and the section grids. */
    class Decoded(val images: Array<String>, val sections: Map<Int, MapSecInfo>, val layouts: List<RegionLayout>)
}
