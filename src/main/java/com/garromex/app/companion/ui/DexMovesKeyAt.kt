package com.garromex.app.companion.ui

/** Maps a list index to the [key] of the entry at that index (level-up list). */
internal class DexMovesKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    /**
     * i must be a valid index into items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
