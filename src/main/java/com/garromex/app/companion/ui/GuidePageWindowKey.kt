package com.garromex.app.companion.ui

/**
 * Key lookup for the indexed page list: applies [key] to the index and the item at that index.
 */
internal class GuidePageWindowKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any> {
    /**
     * An index outside items throws; the key function receives both the index and its item.
     */
    override fun invoke(it: Int): Any = key(it, items[it])
}
