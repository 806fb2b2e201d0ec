/*
 * Finds a transparent window in an ARGB image and returns its bounds as a Viewport in fractions of
 * the image size. find probes outward from the centre for a seed pixel with alpha below
 * CLEAR_ALPHA. It then flood-fills the four-connected clear region, using an explicit stack and a
 * bitset of visited pixels, and tracks the region's bounding box. The region is rejected when it
 * is too small or fills too little of its box.
 */
package com.garromex.app.overlay

object OverlayWindow {
  private const val MIN_AREA = 0.04f
  private const val MIN_FILL = 0.6f
  private const val CLEAR_ALPHA = 128

  fun find(argb: IntArray, w: Int, h: Int): Viewport? {
    if (w <= 0 || h <= 0 || argb.size < w * h) return null
    val cx = w / 2
    val cy = h / 2
    // Probe the centre first, then step outward along both axes up to a quarter of the shorter side.
    val seed = sequence {
      yield(cy * w + cx)
      for (r in 1..minOf(w, h) / 4) {
        if (cx - r >= 0) yield(cy * w + cx - r)
        if (cx + r < w) yield(cy * w + cx + r)
        if (cy - r >= 0) yield((cy - r) * w + cx)
        if (cy + r < h) yield((cy + r) * w + cx)
      }
    }.firstOrNull { isClear(argb, it) } ?: return null

    val visited = LongArray((w * h + 63) / 64)
    // Each pixel is marked when pushed, so it enters at most once and w*h slots cannot overflow.
    val stack = IntArray(w * h)
    var top = 0
    stack[top++] = seed
    visited.mark(seed)
    var area = 0
    var minX = w
    var minY = h
    var maxX = -1
    var maxY = -1
    while (top > 0) {
      val p = stack[--top]
      area++
      val px = p % w
      val py = p / w
      if (px < minX) minX = px
      if (px > maxX) maxX = px
      if (py < minY) minY = py
      if (py > maxY) maxY = py
      if (px > 0 && !visited.isSet(p - 1) && isClear(argb, p - 1)) {
        visited.mark(p - 1)
        stack[top++] = p - 1
      }
      if (px < w - 1 && !visited.isSet(p + 1) && isClear(argb, p + 1)) {
        visited.mark(p + 1)
        stack[top++] = p + 1
      }
      if (py > 0 && !visited.isSet(p - w) && isClear(argb, p - w)) {
        visited.mark(p - w)
        stack[top++] = p - w
      }
      if (py < h - 1 && !visited.isSet(p + w) && isClear(argb, p + w)) {
        visited.mark(p + w)
        stack[top++] = p + w
      }
    }
    val bw = maxX - minX + 1
    val bh = maxY - minY + 1
    // For example, in a 100x100 image the area must be at least 400 pixels and must cover 60% of
    // its bounding box.
    if (area < MIN_AREA * w * h || area < MIN_FILL * bw * bh) return null
    return Viewport(minX.toFloat() / w, minY.toFloat() / h, bw.toFloat() / w, bh.toFloat() / h)
  }

  /**
   * Alpha is the top byte, and 128 or more counts as opaque.
   */
  private fun isClear(argb: IntArray, i: Int) = argb[i].ushr(24) < CLEAR_ALPHA
  private fun LongArray.isSet(i: Int) = this[i ushr 6] and (1L shl (i and 63)) != 0L
  private fun LongArray.mark(i: Int) { this[i ushr 6] = this[i ushr 6] or (1L shl (i and 63)) }
}
