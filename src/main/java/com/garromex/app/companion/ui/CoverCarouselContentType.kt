package com.garromex.app.companion.ui

/** Content type for each carousel item; none is set, so every item gets null. */
private class CoverCarouselContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The lookup keeps out-of-range indexes throwing, though the result is always null.
     */
    override fun invoke(index: Int): Any? { items[index]; return null }
}
