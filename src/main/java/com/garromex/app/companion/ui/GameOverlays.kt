package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import com.garromex.app.overlay.BuiltInFrames
import com.garromex.app.overlay.OverlayChoice
import com.garromex.app.overlay.OverlayGeometry
import com.garromex.app.overlay.OverlayPlacement
import com.garromex.app.overlay.OverlayStore
import com.garromex.app.overlay.OverlayWindow
import com.garromex.app.overlay.Viewport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.garromex.app.overlay.Box
import kotlin.math.roundToInt

/**
 * Every overlay's art and geometry in one place.
 *
 * [placement], [picture] and [Artwork] describe the same layout: the first two tell where the game picture goes, the third draws the
 * overlay art over that region.
 *
 * [gameBoy] picks the game's native resolution: 160x144 for the Game Boy, 240x160 otherwise.
 */
class GameOverlays(private val store: OverlayStore) {

    /** Which overlay to lay the game out for. */
    var key by mutableStateOf("")

    /**
     * The art keeps the key it was decoded for, so readers can ignore art that belongs to another
     * overlay.
     */
    private data class Art(val key: String, val image: ImageBitmap, val window: Viewport?)

    /** The decoded art for [key]; written from [Prepare]'s `SideEffect`. */
    private var decoded: Art? by mutableStateOf(null)

    private data class Loaded(val key: String, val art: Art?)

    /**
     * Lay the incoming frame out beside the emulator, or null with nothing to dress.
     */
    fun placement(w: Int, h: Int, gameBoy: Boolean, stretch: Boolean = false): OverlayPlacement? {
        val gw = if (gameBoy) 160 else 240
        val gh = if (gameBoy) 144 else 160
        return when (val choice = OverlayChoice.of(key)) {
            is OverlayChoice.BuiltIn -> BuiltInFrames.placement(w, h, gw, gh, stretch)

            // Imported art is laid out by its own window, so the inset scales with the image it lands on.
            is OverlayChoice.Imported -> decoded?.takeIf { it.key == key }?.let {
                OverlayGeometry.layout(w, h, it.image.width, it.image.height, it.window, gw, gh, stretch)
            }

            OverlayChoice.None -> null
        }
    }

    /** The game's rectangle as on screen, or null when there is no placement. See [placement]. */
    fun picture(w: Int, h: Int, gameBoy: Boolean, stretch: Boolean): Rect? =
        placement(w, h, gameBoy, stretch)?.game?.let { Rect(it.x, it.y, it.x + it.w, it.y + it.h) }

    /**
     * Decode the imported overlay art off the UI thread, at the viewing size.
     *
     * Keyed on [key], the size and [revision], so a change to any of them reloads the art.
     */
    @Composable
    fun Prepare(w: Int, h: Int, revision: Int) {
        // Read the key once, so the result is tagged with the overlay it was started for, even if
        // the key changes meanwhile.
        val load = key
        val it = OverlayChoice.of(load) as? OverlayChoice.Imported
        val loaded by produceState<Loaded?>(null, load, w, h, revision) {
            // A non-imported key or a zero size still publishes a result with null art, so art
            // left over from an earlier imported overlay is cleared.
            value = if (it == null || w <= 0 || h <= 0) {
                Loaded(load, null)
            } else {
                withContext(Dispatchers.IO) {
                    // Any failure while reading or decoding becomes null art. That clears the old
                    // art instead of throwing out of the producer.
                    Loaded(load, runCatching {
                        val overlay = store.get(it.id)
                        // The layer is chosen by the view's aspect ratio, for example 1080 / 2400
                        // = 0.45.
                        overlay?.layerFor(w.toFloat() / h)?.let { layer ->
                            SkinImages.load(layer.file, w, h)?.let { image ->
                                // Without a declared viewport, the window is found from the art's own pixels.
                                val window = layer.viewport ?: run {
                                    // One int per pixel, for example 1080 x 2400 = 2,592,000
                                    // entries.
                                    val pixels = IntArray(image.width * image.height)
                                    image.readPixels(pixels)
                                    OverlayWindow.find(pixels, image.width, image.height)
                                }
                                Art(load, image, window)
                            }
                        }
                    }.getOrNull())
                }
            }
        }

        // Publish only if the user has not switched overlays since this load began. A finished
        // load for an older key is dropped, so it cannot overwrite newer art.
        SideEffect { loaded?.let { if (it.key == key) decoded = it.art } }
    }

    /**
     * Draw the overlay art over the playing screen: the built-in border, or the decoded imported art.
     */
    @Composable fun Artwork(w: Int, h: Int, gameBoy: Boolean, stretch: Boolean = false, modifier: Modifier = Modifier) {
        when (val choice = OverlayChoice.of(key)) {
            is OverlayChoice.BuiltIn -> GameBorder(choice.style, w, h, gameBoy, modifier)
            else -> {
                // Only the art this overlay asked for.
                val art = decoded?.takeIf { it.key == key }
                if (art != null) {
                    // Null until the art for this key is decoded.
                    val placement = placement(w, h, gameBoy, stretch)
                    placement?.let { Canvas(modifier) { drawGameOverlay(art.image, it) } }
                }
            }
        }
    }
}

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
