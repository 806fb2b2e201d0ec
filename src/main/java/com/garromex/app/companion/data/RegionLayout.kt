package com.garromex.app.companion.data

/**
 * A region map's grid of map sections: [w] x [h] cells placed at ([offX], [offY]) on the map,
 * one grid per layer in [layers], [cellBytes] little-endian bytes per cell, [none] for no section.
 */
data class RegionLayout(
    val offX: Int,
    val offY: Int,
    val w: Int,
    val h: Int,
    val none: Int,
    val layers: List<ByteArray>,
    val cellBytes: Int = 1,
)
