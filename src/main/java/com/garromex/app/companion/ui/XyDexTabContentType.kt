/*
 * Returns null as the content type for every in-range dex row index.
 */
package com.garromex.app.companion.ui

private class XyDexTabContentType(
    private val items: List<XyDexRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
