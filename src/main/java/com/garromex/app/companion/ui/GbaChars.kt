package com.garromex.app.companion.ui

/** Characters the library draws as text marks. */
object GbaChars {
    /** The favourite's star on a tile, set in gold. */
    const val GoldStar = "\u2605"
}
