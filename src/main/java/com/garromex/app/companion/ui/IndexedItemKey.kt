package com.garromex.app.companion.ui

import kotlin.jvm.internal.Lambda

// Maps a list index to the key of the item at that index.
class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<*>,
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * An index outside items throws before key is called.
     */
    override operator fun invoke(i: Int): Any? = key(i, items[i])
}
