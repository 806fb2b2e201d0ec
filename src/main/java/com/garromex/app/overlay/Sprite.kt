/*
 * A character-grid image whose width is its longest row, or zero when there are no rows.
 */
package com.garromex.app.overlay

class Sprite(val rows: List<String>, val palette: Map<Char, Int>) {
  val w: Int get() = rows.maxOfOrNull { it.length } ?: 0
  val h: Int get() = rows.size
}
