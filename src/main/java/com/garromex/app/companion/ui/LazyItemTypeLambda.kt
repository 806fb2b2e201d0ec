package com.garromex.app.companion.ui

/** Lazy-list item content type: always null. */
class LazyItemTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // This read throws on an out-of-range index; its value is discarded.
        items[i]
        return null
    }
}
