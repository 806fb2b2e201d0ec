/*
 * Turns a key function of index and row into a key lookup by index over the dex rows.
 */
package com.garromex.app.companion.ui

private class XyDexTabItemKey(
    private val key: (Int, XyDexRow) -> Any,
    private val items: List<XyDexRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
