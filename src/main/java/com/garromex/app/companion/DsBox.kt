package com.garromex.app.companion

/** One DS screen's place in a layout, in pixels: [left]/[top] inside, [right]/[bottom] just outside. */
data class DsBox(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top
}
