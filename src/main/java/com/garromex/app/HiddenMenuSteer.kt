package com.garromex.app

/** The hidden-menu icon cursor, moved one direction press at a time. */
object HiddenMenuSteer {
    /**
     * A press with no move from the current cell keeps it, e.g. 0x80 from cell 2 stays 2.
     */
    fun next(cell: Int, key: Int): Int = when {
        // Only the first set bit in this order counts.
        key and 0x40 != 0 -> 0
        key and 0x80 != 0 -> if (cell == 0) 3 else cell
        key and 0x20 != 0 -> when (cell) { 0, 3 -> 1; 2 -> 3; else -> cell }
        key and 0x10 != 0 -> when (cell) { 0, 3 -> 2; 1 -> 3; else -> cell }
        else -> cell
    }
}
