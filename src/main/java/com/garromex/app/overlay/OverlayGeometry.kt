package com.garromex.app.overlay

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Where an overlay image and the game area inside it land on the view they are drawn over.
 */
object OverlayGeometry {

    /**
     * How far two aspects may differ and still count as the same: an image this close to
     * the view's aspect is stretched across it, and a window this close to the game's
     * aspect takes the game as it is.
     */
    private const val FILL_TOLERANCE = 0.04f

    /**
     * @param window the overlay's viewport as *fractions of the bare image*, or null
     * @param imgW/[imgH] the bare image's size
     * @param gameW/[gameH] the game's geometry — the aspect the game area must keep
     * @param stretch fill the window (or the whole view) with the game regardless of aspect
     * @param scale whole-number factor; when positive the image is drawn at its native size
     *   times it, centred, instead of being fitted to the view
     */
    fun layout(
        viewW: Int,
        viewH: Int,
        imgW: Int,
        imgH: Int,
        window: Viewport?,
        gameW: Int,
        gameH: Int,
        stretch: Boolean,
        scale: Int = 0,
    ): OverlayPlacement {
        val vw = viewW.toFloat()
        val vh = viewH.toFloat()
        val image = when {
            // The offset is floored and can go negative when the scaled image is larger than the
            // view. For example, a 240 wide image at scale 3 in a 1080 view is 720 wide at x 180.
            scale > 0 -> Box(
                floor((vw - scale * imgW) / 2f),
                floor((vh - scale * imgH) / 2f),
                scale * imgW.toFloat(),
                scale * imgH.toFloat(),
            )
            imgW > 0 && imgH > 0 -> {
                val aspect = imgW.toFloat() / imgH
                // A 1.8 image on a 1920x1080 view (1.78) differs by about 1% and is stretched to
                // fill it.
                val fill = abs(aspect / (vw / vh) - 1f) <= FILL_TOLERANCE
                if (fill) Box(0f, 0f, vw, vh) else fit(aspect, Box(0f, 0f, vw, vh))
            }
            else -> Box(0f, 0f, vw, vh)
        }

        if (window == null) {
            // Without a window the game is placed on the whole view, independent of the image.
            val game = if (stretch) {
                Box(0f, 0f, vw, vh)
            } else {
                fit(gameW.toFloat() / gameH, Box(0f, 0f, vw, vh))
            }
            return OverlayPlacement(image, snap(game), false)
        }

        // For example, an image box of 1000x800 and window (0.1, 0.1, 0.8, 0.5) give a slot at
        // (100, 80) sized 800x400.
        val slot = Box(
            image.x + window.x * image.w,
            image.y + window.y * image.h,
            window.w * image.w,
            window.h * image.h,
        )
        val slotAspect = slot.w / slot.h
        val gameAspect = gameW.toFloat() / gameH
        val sameFigure = abs(slotAspect / gameAspect - 1f) <= FILL_TOLERANCE
        val game = if (stretch || sameFigure) slot else fit(gameAspect, slot)
        return OverlayPlacement(image, snap(game), true)
    }

    /**
     * Largest [aspect] rectangle centred in [area]; [area] itself when either has no size.
     * Exact fractions, sub-pixel: [layout] snaps the final box in one place.
     */
    fun fit(aspect: Float, area: Box): Box {
        if (aspect <= 0f || area.w <= 0f || area.h <= 0f) return area
        val areaAspect = area.w / area.h
        // A wider area pillarboxes: 4:3 in 1920x1080 gives w 1440 at x 240.
        return if (areaAspect > aspect) {
            val w = area.h * aspect
            Box(area.x + (area.w - w) / 2f, area.y, w, area.h)
        } else {
            val h = area.w / aspect
            Box(area.x, area.y + (area.h - h) / 2f, area.w, h)
        }
    }

    /** Rounds the box's edges to whole pixels. */
    private fun snap(b: Box): Box {
        val left = b.x.roundToInt()
        val top = b.y.roundToInt()
        // Rounding the edges rather than the size keeps adjacent boxes touching. For example, x
        // 0.4 and w 10.2 give edges 0 and 11.
        val right = (b.x + b.w).roundToInt()
        val bottom = (b.y + b.h).roundToInt()
        return Box(left.toFloat(), top.toFloat(), (right - left).toFloat(), (bottom - top).toFloat())
    }
}
