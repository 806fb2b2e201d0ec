package com.garromex.app.companion.data

/**
 * A rectangle of tiles at (x, y) with width w and height h.
 */
internal data class MapTiles(val x: Int, val y: Int, val w: Int, val h: Int) {
  /**
   * Bounds are half-open: x = 2, w = 3 covers columns 2 through 4.
   */
  fun contains(t: Pair<Int, Int>) = t.first in x until x + w && t.second in y until y + h
}
