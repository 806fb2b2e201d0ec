package com.garromex.app.companion

import kotlin.math.roundToInt

/**
 * Places both screens for every layout, fitted to the given region and
 * centered in it. The top screen keeps [ASPECT] unless another aspect is
 * passed, and the touch screen keeps its own.
 */
object DsLayouts {
    /**
     * Every aspect here is width divided by height.
     */
    const val ASPECT = 4f / 3f
    /** 3DS top screen aspect. */
    const val N3DS_TOP_ASPECT = 5f / 3f
    /** 3DS: both screens stacked, as one aspect. */
    const val N3DS_STACKED_ASPECT = 5f / 6f

    /** Large plus small: bounds on the small screen's width relative to the large one. */
    private const val SMALL_MIN = 0.25f
    private const val SMALL_MAX = 0.5f
    /** Picture in picture: the inset's width as a fraction of the screen, and its margin. */
    private const val PIP_SIZE = 0.24f
    private const val PIP_MARGIN = 0.03f

    fun arrange(
        layout: DsLayout,
        w: Int,
        h: Int,
        fill: Boolean,
        topAspect: Float = ASPECT,
        touchAspect: Float = ASPECT,
    ): DsArrangement {
        // With fill, the whole region is used and the aspect is ignored. Only ONE_SCREEN and
        // PICTURE_IN_PICTURE use this box.
        val whole = if (fill) DsBox(0, 0, w, h) else fit(w, h, 0, 0, topAspect)
        return when (layout) {
            DsLayout.ONE_SCREEN -> DsArrangement(whole, null)

            DsLayout.SIDE_BY_SIDE -> {
                // The largest pair of the two aspects that fits the stage.
                val scale = minOf(h.toFloat(), w / (topAspect + touchAspect))
                // Example: at 1920x1080 with both aspects 4/3, scale is min(1080, 720) = 720. That
                // gives two 960x720 screens at y=180.
                val topW = scale * topAspect
                val touchW = scale * touchAspect
                val x = (w - topW - touchW) / 2f
                val y = (h - scale) / 2f
                DsArrangement(box(x, y, topW, scale), box(x + topW, y, touchW, scale))
            }

            DsLayout.LARGE_SMALL -> {
                // The large screen takes most of the height, the small one
                // fills the rest of the width.
                val topW = minOf(h * topAspect, w / (1f + SMALL_MIN))
                // Example: at 1920x1080, topW is min(1440, 1536) = 1440 and topH is 1080. touchW
                // is min(480, 720) = 480, so the touch screen is 480x360.
                val topH = topW / topAspect
                val touchW = minOf(w - topW, topW * SMALL_MAX)
                val touchH = touchW / touchAspect
                val x = (w - topW - touchW) / 2f
                val y = (h - topH) / 2f
                // The touch screen is bottom-aligned with the top screen.
                DsArrangement(
                    top = box(x, y, topW, topH),
                    touch = box(x + topW, y + topH - touchH, touchW, touchH),
                )
            }

            DsLayout.PICTURE_IN_PICTURE -> {
                // The 1.6 caps the inset's height at 0.384 of h. Example: at 1920x1080, touchW is
                // min(460.8, 553) = 460.8.
                val touchW = minOf(w * PIP_SIZE, h * PIP_SIZE * 1.6f * touchAspect)
                val touchH = touchW / touchAspect
                // The margin is taken from the region's right and bottom edges, not from those of
                // whole.
                val margin = h * PIP_MARGIN
                DsArrangement(
                    top = whole,
                    touch = box(w - margin - touchW, h - margin - touchH, touchW, touchH),
                )
            }

            DsLayout.STACKED -> {
                // Each screen capped to half the height and to the width.
                val topH = minOf(h / 2f, w / topAspect)
                // The touch screen is as tall as the top one and centered under it. Example: at
                // 1920x1080, topH is 540 and topW is 720.
                val topW = topH * topAspect
                val touchW = topH * touchAspect
                val x = (w - topW) / 2f
                val y = (h - topH * 2f) / 2f
                DsArrangement(
                    top = box(x, y, topW, topH),
                    touch = box(x + (topW - touchW) / 2f, y + topH, touchW, topH),
                )
            }
        }
    }

    /** The largest [aspect] rectangle centered in the given stage. */
    fun fit(w: Int, h: Int, x: Int, y: Int, aspect: Float = ASPECT): DsBox {
        // Example: w=1920, h=1080 at 4/3 gives a 1440x1080 box at x=240.
        val bw = minOf(w.toFloat(), h.toFloat() * aspect)
        val bh = bw / aspect
        return box(x + (w - bw) / 2f, y + (h - bh) / 2f, bw, bh)
    }

    /**
     * Each edge is rounded separately, so boxes that share an edge meet without a gap.
     */
    private fun box(x: Float, y: Float, w: Float, h: Float) =
        DsBox(x.roundToInt(), y.roundToInt(), (x + w).roundToInt(), (y + h).roundToInt())
}
