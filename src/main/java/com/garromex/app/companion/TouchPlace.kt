package com.garromex.app.companion

/**
 * Per-control geometry: an anchor edge/centre per axis plus an offset.
 * [scale] multiplies the control's size. [hidden] marks the control as
 * hidden.
 */
data class TouchPlace(
    val ax: Anchor,
    val dx: Float,
    val ay: Anchor,
    val dy: Float,
    val scale: Float = 1.0f,
    val hidden: Boolean = false,
) {
    enum class Anchor { START, CENTER, END }
}
