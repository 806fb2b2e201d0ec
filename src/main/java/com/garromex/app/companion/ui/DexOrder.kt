package com.garromex.app.companion.ui

/**
 * How a dex numbers the species, for the number the Dex shows.
 *
 * In a regional dex a species' number is its place in [nationals], counted from [first]; otherwise
 * a species keeps its national number.
 */
class DexOrder(val nationals: List<Int>, private val regional: Boolean, private val first: Int = 1) {
    /**
     * With first 1, nationals [25, 1, 4] numbers 25 as 1 and 4 as 3; a repeated national keeps its
     * last place.
     */
    private val position = if (regional) nationals.withIndex().associate { it.value to it.index + first } else emptyMap()
    private val members = if (regional) position.keys else nationals.toHashSet()

    /**
     * A national outside the regional list shows its own national number.
     */
    fun number(national: Int): Int = if (regional) position[national] ?: national else national
    fun contains(national: Int): Boolean = national in members
}
