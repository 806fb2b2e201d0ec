package com.garromex.app.overlay

/** A rectangle in view pixels: left edge [x], top edge [y], width [w], height [h]. */
data class Box(val x: Float, val y: Float, val w: Float, val h: Float)
