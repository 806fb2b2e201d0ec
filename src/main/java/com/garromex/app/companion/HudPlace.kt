package com.garromex.app.companion

// 0..1 coordinates of a block within the free area; the same fraction works
// on any screen size.
data class HudPlace(val fx: Float, val fy: Float) {
    override fun toString(): String = "" + fx + "" + fy + ")"
}
