package com.garromex.app.companion.ui

/**
 * Content type lookup for the indexed page list: every row shares the default (null) content type.
 */
internal class GuidePageWindowContentType(
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? {
        // Reading the item still throws for an index outside items, although the type is always
        // null.
        items[it]
        return null
    }
}
