/*
 * A normalised rectangle that round-trips through a comma-separated string of four numbers.
 */
package com.garromex.app.overlay

import com.garromex.app.companion.data.fixed

data class Viewport(val x: Float, val y: Float, val w: Float, val h: Float) {
  override fun toString() = "${fmt(x)},${fmt(y)},${fmt(w)},${fmt(h)}"

  companion object {
    fun parse(s: String?): Viewport? {
      if (s == null) return null
      val v = s.split(',').map { it.trim().toFloatOrNull() ?: return null }
      if (v.size != 4) return null
      val (x, y, w, h) = v
      // Allows 0.001 of slack past the right and bottom edges so that rounded values still parse.
      if (x < 0 || y < 0 || w <= 0 || h <= 0 || x + w > 1.001f || y + h > 1.001f) return null
      return Viewport(x, y, w, h)
    }

    /**
     * Trailing zeros and then a dangling point are trimmed, so "1.00000" would become "1".
     */
    private fun fmt(f: Float) = f.toDouble().fixed(5).trimEnd('0').trimEnd('.')
  }
}
