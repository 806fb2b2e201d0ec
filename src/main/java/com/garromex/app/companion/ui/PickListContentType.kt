/*
 * Returns null for every index, after items[i] rejects out-of-range indexes.
 */
package com.garromex.app.companion.ui

class PickListContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
