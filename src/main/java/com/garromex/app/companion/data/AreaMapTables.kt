package com.garromex.app.companion.data

/**
 * Where the area map data lives in a ROM: offsets of the map tables plus
 * the layout constants needed to decode them.
 */
data class AreaMapTables(
    /** Offset of the map group pointer table. */
    val mapGroups: Long,
    /** XOR key for values read from [mapGroups]; zero when unused. */
    val mapGroupsXor: Long = 0L,
    /** Number of maps in each group. */
    val mapGroupSizes: List<Int>,
    val primaryTiles: Int,
    val primaryMetatiles: Int,
    val primaryPalettes: Int,
    /** `-1` when unset. */
    val floorNumOff: Int = -1,
    val metatileSize: Int = 16,
    val metatileMask: Int = 1023,
    val mapSecWide: Boolean = false,
    /** Alternative tileset numbers, used by [numbersFor] for a nonzero kind. */
    val alt: AreaMapTables.Numbers? = null,
    /** Offset of the item ball script; zero when unset. */
    val itemBallScript: Long = 0L,
    /** Base of the hidden item flags; `-1` when unset. */
    val hiddenFlagBase: Int = -1,
    val hiddenIdWide: Boolean = false,
) {
    /** Returns [alt] for a nonzero [kind] when it is set, else the primary numbers. */
    fun numbersFor(kind: Int): AreaMapTables.Numbers {
        // A kind of 0 always takes the primary numbers, even when alt is set.
        val v = alt
        return if (v == null || kind == 0) {
            // A fresh value is built on each call, so callers should compare by equality rather
            // than identity.
            AreaMapTables.Numbers(primaryTiles, primaryMetatiles, primaryPalettes)
        } else {
            v
        }
    }

    /**
     * Counts of tiles, metatiles and palettes that go together for one tileset kind.
     */
    data class Numbers(
        val tiles: Int,
        val metatiles: Int,
        val palettes: Int
    )
}
