package com.garromex.app.companion.ui

private class ItemsScreenIndexedNoKey(private val items: List<*>) : (Int) -> Any? {
    // The item is read, but no content type is given for it.
    override fun invoke(index: Int): Any? {
        // The value is discarded, but an out-of-range index still throws here.
        items.get(index)
        return null
    }
}
