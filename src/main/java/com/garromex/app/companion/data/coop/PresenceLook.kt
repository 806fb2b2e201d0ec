package com.garromex.app.companion.data.coop

import com.garromex.app.companion.data.LookChar

/**
 * The wire's partner look id: 0 for none, 1-8 for a [LookChar]. Ids are positional,
 * so their order must not change.
 */
object PresenceLook {
    /** Highest id the transport may carry. */
    const val MAX_ID = 8

    /** Look id -> character. */
    private val CHARS: Map<Int, LookChar> = LookChar.entries.associateBy(::idOf)

    /**
     * An exhaustive when, so a new LookChar fails to compile until it is given an id.
     */
    fun idOf(c: LookChar?): Int = when (c) {
        LookChar.RED -> 1
        LookChar.LEAF -> 2
        LookChar.BRENDAN -> 3
        LookChar.MAY -> 4
        LookChar.RS_BRENDAN -> 5
        LookChar.RS_MAY -> 6
        LookChar.GOLD -> 7
        LookChar.KRIS -> 8
        null -> 0
    }

    /**
     * 0 and any id outside 1-8 give null.
     */
    fun charOf(id: Int): LookChar? = CHARS[id]
}
