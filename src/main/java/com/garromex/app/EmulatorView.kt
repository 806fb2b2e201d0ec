package com.garromex.app

import com.garromex.app.overlay.OverlayGeometry
import com.garromex.app.overlay.OverlayImage
import com.garromex.app.overlay.OverlayPlacement

/** Where overlay [img] lands in a [viewW]x[viewH] view showing a
    [gameW]x[gameH] game frame, laid out by [OverlayGeometry.layout]. */
internal fun placement(
  img: OverlayImage,
  viewW: Int,
  viewH: Int,
  gameW: Int,
  gameH: Int,
  stretch: Boolean,
): OverlayPlacement = OverlayGeometry.layout(
  viewW, viewH, img.bitmap.width, img.bitmap.height,
  img.window, gameW, gameH, stretch, img.scale,
)
