package com.garromex.app.companion.ui

/** Maps a grid index to the key of the item at that index. */
class StatesItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws, so the grid's count must equal items.size.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
