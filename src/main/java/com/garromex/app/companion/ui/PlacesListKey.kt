/*
 * Gives each list position the key of the id stored there.
 */
package com.garromex.app.companion.ui

private class PlacesListKey(
    private val key: (Int) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
