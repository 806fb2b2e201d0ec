package com.garromex.app.companion.ui

/** Per-item key for the spotlight list, taken from the caller's key function. */
private class SpotlightItemKey<T>(private val key: (Int, Any?) -> Any?, private val items: List<T>) : (Int) -> Any? {
    /**
     * Index must be within items; an out-of-range index throws before the key function runs.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
