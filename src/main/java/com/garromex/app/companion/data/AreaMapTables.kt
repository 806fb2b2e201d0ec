package com.garromex.app.companion.data

/**
 * Where the area map data lives in a ROM: offsets of the map tables plus
 * the layout constants needed to decode them.
 */
data class AreaMapTables(
    /** Offset of the map group pointer table. */
    val bitHash: Long,
    /** XOR key for values read from [bitHash]; zero when unused. */
    val base: Long = 0L,
    /** Number of maps in each group. */
    val tiles: List<Int>,
    val width: Int,
    val height: Int,
    val areaShift: Int,
    /** `-1` when unset. */
    val levelRow: Int = -1,
    val levelMask: Int = 16,
    val walkableMask: Int = 1023,
    val compact: Boolean = false,
    /** Alternative tileset numbers, used by [numbersFor] for a nonzero kind. */
    val alternate: AreaMapTables.Numbers? = null,
    /** Offset of the item ball script; zero when unset. */
    val extraRaw: Long = 0L,
    /** Base of the hidden item flags; `-1` when unset. */
    val scale: Int = -1,
    val overworld: Boolean = false,
) {
    /** Returns [alternate] for a nonzero [kind] when it is set, else the primary numbers. */
    fun numbersFor(kind: Int): AreaMapTables.Numbers {
        // A kind of 0 always takes the primary numbers, even when alt is set.
        val v = alternate
        return if (v == null || kind == 0) {
            // A fresh value is built on each call, so callers should compare by equality rather
            // than identity.
            AreaMapTables.Numbers(width, height, areaShift)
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
