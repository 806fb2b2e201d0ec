package com.garromex.app.companion.data

/**
 * What the save already proves is obtained:
 *   - [Caught]: species by national dex number.
 *   - [Flag]: an event flag the game has set.
 *   - [Item]: an item that is held.
 */
sealed interface Have {
    data class Caught(val national: List<Int>) : Have {
        /**
         * Lets callers write Caught(1, 4, 7) instead of building a list.
         */
        constructor(vararg n: Int) : this(n.toList())
    }

    data class Flag(val flag: Int) : Have
    data class Item(val item: Int) : Have
}
