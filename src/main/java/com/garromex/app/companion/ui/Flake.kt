package com.garromex.app.companion.ui

/** One snowflake: a start position, its fall speed, its sideways sway with period and phase, and its design. */
private class Flake(
    val x0: Float, val y0: Float, val speed: Float,
    val sway: Float, val period: Float, val phase: Float,
    val kind: Int,   // which snowflake design to draw
)
