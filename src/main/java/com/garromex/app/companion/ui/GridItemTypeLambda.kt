package com.garromex.app.companion.ui

/** Grid item content type: always null. */
class GridItemTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // This read throws on an out-of-range index; its value is discarded.
        items[i]
        return null
    }
}
