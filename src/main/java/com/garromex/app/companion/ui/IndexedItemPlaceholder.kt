package com.garromex.app.companion.ui

import kotlin.jvm.internal.Lambda

// Content type for the item at an index; every item gets the default (null) type.
class IndexedItemPlaceholder(
    private val items: List<*>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override operator fun invoke(i: Int): Any? {
        // The value is unused, but the read still makes an out-of-range index throw.
        items[i]
        return null
    }
}
