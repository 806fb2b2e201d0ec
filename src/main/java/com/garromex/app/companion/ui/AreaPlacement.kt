package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.Offset

/**
 * The placement a floor is drawn at: [s] device pixels per tile pixel,
 * origin at [left]/[top].
 */
class AreaPlacement(val s: Float, val left: Float, val top: Float) {
    /** The tile position under [p], with 16-pixel tiles. */
    fun tileAt(p: Offset): Offset =
        Offset((p.x - left) / s / 16f, (p.y - top) / s / 16f)
}
