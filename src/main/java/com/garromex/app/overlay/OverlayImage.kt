package com.garromex.app.overlay

import android.graphics.Bitmap

/**
 * An overlay picture ready to be placed.
 *
 * [window] is the layer's viewport as fractions of the bare image; the game is seated in
 * it. null when none is declared.
 *
 * [scale] is the image's whole-number multiplier, as [OverlayGeometry.layout] takes it;
 * 0 fits the image to the view.
 */
class OverlayImage(
    val bitmap: Bitmap,
    val window: Viewport?,
    val scale: Int,
    val smooth: Boolean,
)
