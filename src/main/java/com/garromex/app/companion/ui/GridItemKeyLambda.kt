package com.garromex.app.companion.ui

/** Grid item key: passes the index and its item to [key]. */
class GridItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws before key is called.
     */
    override fun invoke(i: Int) = key(i, items[i])
}
