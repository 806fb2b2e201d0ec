package com.garromex.app.companion.ui

/** Lazy-list item key: passes the index and its item to [key]. */
class LazyItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws before key is called.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
