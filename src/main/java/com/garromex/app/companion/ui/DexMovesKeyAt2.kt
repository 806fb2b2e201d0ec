package com.garromex.app.companion.ui

/** Maps a list index to the [key] of the entry at that index (teachable list). */
internal class DexMovesKeyAt2<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    /**
     * The result comes from the entry at i, not from the index itself.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
