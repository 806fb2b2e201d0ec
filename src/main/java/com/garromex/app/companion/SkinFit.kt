/*
 * Maps a skin's layout, given in mapping px, onto a w by h canvas and hit-tests touches against
 * it. The init block picks a crop height and the per-axis scales sx and sy. From these it derives
 * the image, clip and game rects and the list of placed items with their padded touch rects. toPx
 * and touch both rely on the image origin and on sx and sy, so every value is fixed at
 * construction. dpadDirs turns a point inside a d-pad frame into direction bits.
 */
package com.garromex.app.companion

import androidx.compose.ui.geometry.Rect
import kotlin.math.abs

/** Resolved on-screen placement of a skin. */
class SkinFit(val rep: SkinRepresentation, val w: Float, val h: Float, cropToControls: Boolean) {
    val image: Rect
    val clip: Rect
    val game: Rect?
    val items: List<Placed>

    private val sx: Float
    private val sy: Float

    init {
        val screen = rep.screen
        // When cropping, the artwork above the screen bottom (or the top-most control, if lower) rides
        // off-screen so virtual controls sit flush on the visible bottom
        val verticalOffset = rep.items.minOfOrNull { it.frame.y - it.edges.top }?.coerceAtLeast(0f) ?: 0f
        // Cropping happens only when the screen ends above 80% of the mapping height. With
        // mappingH 1000 and a screen bottom at 600, skinClip becomes the larger of 600 and the
        // top-most control.
        val skinClip = if (cropToControls && screen != null && screen.bottom < rep.mappingH * 0.8f) {
            maxOf(screen.bottom, verticalOffset)
        } else {
            0f
        }
        val mh = rep.mappingH - skinClip
        val fitX = w / rep.mappingW
        val fitY = h / mh
        // If fitX is 1.0 and fitY is 1.05, the ratio of 1.05 stays within 1.08 and each axis fills
        // the canvas. If fitY is 1.2, both axes use 1.0 and the image is letterboxed.
        if (maxOf(fitX, fitY) / minOf(fitX, fitY) <= STRETCH_WITHIN) {
            sx = fitX
            sy = fitY
        } else {
            sx = minOf(fitX, fitY)
            sy = sx
        }
        val iw = rep.mappingW * sx
        val ih = mh * sy
        val x0 = (w - iw) / 2f
        // When cropping, the image is anchored to the canvas bottom.
        val y0 = if (cropToControls) h - ih else (h - ih) / 2f

        // Keeps the full mapping height but shifts it up by the cropped amount, so the cropped
        // artwork lies above clip.top.
        image = Rect(x0, y0 - skinClip * sy, x0 + iw, y0 - skinClip * sy + rep.mappingH * sy)
        clip = Rect(x0, y0, x0 + iw, y0 + ih)
        game = if (screen != null && skinClip == 0f) toPx(screen) else null

        items = buildList {
            for (item in rep.items) {
                val frame = toPx(item.frame)
                // Drop an item whose frame lies entirely above or below the clipped canvas.
                if (frame.bottom <= clip.top + 1f || frame.top >= clip.bottom - 1f) continue
                add(
                    Placed(
                        item = item,
                        frame = frame,
                        touch = Rect(
                            frame.left - item.edges.left * sx,
                            frame.top - item.edges.top * sy,
                            frame.right + item.edges.right * sx,
                            frame.bottom + item.edges.bottom * sy,
                        ),
                    ),
                )
            }
        }
    }

    fun toPx(r: SkinRect): Rect = Rect(
        image.left + r.x * sx,
        image.top + r.y * sy,
        image.left + r.right * sx,
        image.top + r.bottom * sy,
    )

    /** The pressed bits a touch at (x, y) lands on — buttons union, plus hit-tested d-pad directions. */
    fun touch(x: Float, y: Float, eightWay: Boolean): Pair<Int, Int> {
        var b = 0
        var d = 0
        for (p in items) {
            if (x < p.touch.left || x > p.touch.right || y < p.touch.top || y > p.touch.bottom) continue
            // Each button sets bit 1 shl ordinal. Overlapping items combine their bits.
            for (btn in p.item.buttons) b = b or (1 shl btn.ordinal)
            d = d or p.item.dirs
            if (p.item.dpad) d = d or dpadDirs(p.frame, x, y, eightWay)
        }
        return b to d
    }

    class Placed(val item: SkinItem, val frame: Rect, val touch: Rect)

    companion object {
        // Stay fit-within (never cut) unless the stretch is barely noticeable.
        const val STRETCH_WITHIN = 1.08f

        fun dpadDirs(frame: Rect, x: Float, y: Float, eightWay: Boolean): Int {
            // nx and ny are -1 at the frame's left and top edges and +1 at its right and bottom
            // edges. The middle third of each axis gives no direction.
            val nx = (x - frame.center.x) / (frame.width / 2f)
            val ny = (y - frame.center.y) / (frame.height / 2f)
            val nxa: Int = when {
                nx < -0.33333334f -> 32 // left
                nx > 0.33333334f -> 16 // right
                else -> 0
            }
            val nya: Int = when {
                ny < -0.33333334f -> 64 // up
                ny > 0.33333334f -> 128 // down
                else -> 0
            }
            if (eightWay) return nxa or nya
            if (nxa == 0 && nya == 0) return 0
            // In four-way mode the larger offset picks the axis. For example, nx 0.5 and ny -0.4
            // give right (16). If that axis is in its middle third, the other axis's bit is used.
            return if (abs(nx) > abs(ny)) nxa.ifZero(nya) else nya.ifZero(nxa)
        }

        private fun Int.ifZero(other: Int): Int = if (this == 0) other else this
    }
}
