package com.garromex.app.companion.ui

import kotlin.jvm.functions.Function1

// Maps an item index to the key of the item at that index.
class PokedexItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * p1 must be a valid index into items, or get throws.
     */
    override fun invoke(p1: Int): Any? {
        return key.invoke(items.get(p1))
    }
}
