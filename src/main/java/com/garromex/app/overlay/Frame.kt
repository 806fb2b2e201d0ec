package com.garromex.app.overlay

/** A built-in frame's artwork (ARGB) plus the spot where the game should
 *  sit: the `window` placement on the frame canvas. */
class Frame(val argb: IntArray, val w: Int, val h: Int, val scale: Int, val window: Viewport)
