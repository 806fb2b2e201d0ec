package com.garromex.app.overlay

/**
 * One layer a `.cfg` paints: the image it names, and — when declared — the viewport the
 * game seats in. The viewport is `overlayN_viewport` as *fractions of the bare image*,
 * the form [OverlayGeometry.layout] reads.
 */
data class OverlayLayer(
    val image: String,
    val viewport: Viewport? = null,
    val name: String? = null,
)
