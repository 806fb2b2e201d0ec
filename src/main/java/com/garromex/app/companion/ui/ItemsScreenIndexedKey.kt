/*
 * Derives a key for an index by passing the index and the item at that index to key.
 */
package com.garromex.app.companion.ui

private class ItemsScreenIndexedKey(private val key: (Int, Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items.get(index))
}
