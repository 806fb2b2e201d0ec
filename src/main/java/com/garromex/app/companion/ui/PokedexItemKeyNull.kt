package com.garromex.app.companion.ui

import kotlin.jvm.functions.Function1

// Default item transform: gives no value for any item.
object PokedexItemKeyNull : Function1<Any?, Any?> {
    /**
     * Gives the same null for every argument and never reads it.
     */
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
