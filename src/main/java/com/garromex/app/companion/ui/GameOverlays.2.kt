package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.garromex.app.overlay.Box
import com.garromex.app.overlay.OverlayPlacement
import kotlin.math.roundToInt

/**
 * Draw [image] at [placed]'s overlay box: over everything when [OverlayPlacement.onTop],
 * else clipped out of the game rect so the overlay never covers the game.
 */
internal fun DrawScope.drawGameOverlay(image: ImageBitmap, placed: OverlayPlacement) {
    val o = placed.overlay
    val draw: DrawScope.() -> Unit = {
        drawImage(
            image = image,
            dstOffset = IntOffset(o.x.roundToInt(), o.y.roundToInt()),
            dstSize = IntSize(o.w.roundToInt(), o.h.roundToInt()),
            filterQuality = FilterQuality.Medium,
        )
    }
    // On top needs no clip, so the canvas state is left untouched.
    if (placed.onTop) {
        draw()
        return
    }
    val g = placed.game
    // Difference: draw everywhere except the game rect.
    val hole = Rect(g.x, g.y, g.x + g.w, g.y + g.h)
    // Saved so the draw size is put back together with the canvas state once the clipped draw
    // ends.
    val saved = drawContext.size
    drawContext.canvas.save()
    // The finally block restores the canvas even if drawing throws, so the Difference clip never
    // leaks into later drawing.
    try {
        drawContext.transform.clipRect(hole.left, hole.top, hole.right, hole.bottom, ClipOp.Difference)
        draw()
    } finally {
        drawContext.canvas.restore()
        drawContext.size = saved
    }
}
