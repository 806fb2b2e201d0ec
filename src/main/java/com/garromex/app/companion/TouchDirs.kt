package com.garromex.app.companion

/** D-pad direction bitmask bits. */
object TouchDirs {
    const val LEFT = 32
    const val RIGHT = 16
    const val UP = 64
    const val DOWN = 128
}
