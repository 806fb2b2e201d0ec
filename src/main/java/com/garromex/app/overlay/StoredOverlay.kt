/*
 * A named overlay with image layers; layerFor picks the layer whose width-to-height ratio is
 * closest to the requested aspect.
 */
package com.garromex.app.overlay

import okio.Path
import kotlin.math.abs

class StoredOverlay(
  val id: String,
  val name: String,
  val layers: List<Layer>,
) {
  class Layer(val file: Path, val viewport: Viewport?, val w: Int, val h: Int)

  fun layerFor(aspect: Float): Layer? =
    layers.minByOrNull { abs(it.w.toFloat() / it.h - aspect) }
}
