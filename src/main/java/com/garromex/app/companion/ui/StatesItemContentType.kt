package com.garromex.app.companion.ui

/** Maps a grid index to the content type of the item at that index. */
class StatesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * contentType always receives a non-null item, since items holds Any.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
