package com.garromex.app.companion.ui

/** A named place's box on the map, centred at (x, y). */
data class XyMapPlace(val name: String, val x: Float, val y: Float, val w: Float, val h: Float)
