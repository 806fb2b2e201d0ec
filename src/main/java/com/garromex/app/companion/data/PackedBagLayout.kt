package com.garromex.app.companion.data

/**
 * Packed bag layout: slot stride, the flag pocket and its items, and the
 * pocket of each item.
 */
class PackedBagLayout(
    val stride: Int,
    val flagPocket: Int,
    val flagItems: IntArray,
    val itemPockets: Map<Int, Int>,
)
