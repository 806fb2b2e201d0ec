/*
 * Keys each index by passing it and items[i] to key.
 */
package com.garromex.app.companion.ui

class PickListKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
