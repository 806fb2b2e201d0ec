/*
 * Each constant is a distinct single bit, so several can be ORed into one field-state integer and
 * tested with a mask.
 */
package com.garromex.app.companion.data

// Bit flags describing the game's field state.
object GameField {
    const val KNOWN = 0x01
    const val LOCKED = 0x02
    const val BATTLE = 0x04
    const val TEXT = 0x08
    const val BIKE = 0x10
    const val WILD_HELD = 0x20
    const val SURF = 0x40
    const val AVATAR = 0x80
    const val SCREEN = 0x100
    const val MENU = 0x200
    const val BATTLE_INPUT = 0x400
    const val TOUCH = 0x800
    const val TOUCH_BATTLE_MENU = 0x1000
    const val TOUCH_ONLY = 0x2000
    const val TOUCH_FADES = 0x4000

    const val TOP_ONLY = 0x20000
    const val WINDOW = 0x40000

    /**
     * These two take the 0x8000 and 0x10000 bits between TOUCH_FADES and TOP_ONLY, keeping all
     * values non-overlapping.
     */
    const val DARK_TOP = 0x00008000
    const val DARK_BOTTOM = 0x00010000

    /**
     * False only for codes starting with AXV or AXP; any other code, including an empty one, gives
     * true.
     */
    fun supportsRunIndoors(code: String): Boolean =
        !code.startsWith("AXV") && !code.startsWith("AXP") // Ruby / Sapphire
}
