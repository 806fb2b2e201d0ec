package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import com.garromex.app.companion.InstalledSkin
import com.garromex.app.companion.SkinFit
import com.garromex.app.companion.TouchButton
import com.garromex.app.companion.TouchPreset

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.math.roundToInt

/**
 * Skin rendering. [rememberSkinImage] loads a rep's image on the IO dispatcher, keyed on
 * the skin, the rep and the drawn size. [drawSkin] draws the image (or, without one, the
 * item outlines) inside the skin's clip and highlights held items.
 */
@Composable
internal fun rememberSkinImage(skin: InstalledSkin?, fit: SkinFit?): State<ImageBitmap?> {
    // Load at the size the image is drawn at.
    val reqW = fit?.image?.width?.roundToInt() ?: 0
    // 0 when fit is null, and either size at or below 0 yields a null image. For example, a 99.6
    // px wide image loads 100 px wide.
    val reqH = fit?.image?.height?.roundToInt() ?: 0
    // The keys restart loading when any of them changes. The state starts null, so drawSkin draws
    // outlines until a load finishes.
    return produceState<ImageBitmap?>(null, skin, fit?.rep, reqW, reqH) {
        value = if (skin == null || fit == null || reqW <= 0 || reqH <= 0) {
            null
        } else {
            // Decoding runs on the IO dispatcher, and the result is assigned back in the
            // producer's context.
            withContext(Dispatchers.IO) { SkinImages.load(skin, fit.rep, reqW, reqH) }
        }
    }
}

/**
 * Draws [fit] in this scope within its clip, with the items whose bits are set in [held]
 * highlighted. For an opaque rep the game's rect is cut out of the skin.
 */
internal fun DrawScope.drawSkin(fit: SkinFit, image: ImageBitmap?, held: Long = 0L) {
    // This is a lambda, so the same drawing can run under the game cut-out clip or directly.
    val items: DrawScope.() -> Unit = {
        if (image != null) {
            drawImage(
                image,
                dstOffset = IntOffset(fit.image.left.roundToInt(), fit.image.top.roundToInt()),
                dstSize = IntSize(fit.image.width.roundToInt(), fit.image.height.roundToInt()),
                filterQuality = FilterQuality.Medium,
            )
        } else {
            // No image: outline each item so its placement can be checked.
            for (p in fit.items) {
                drawRect(
                    color = Color(0x66FFFFFF),
                    topLeft = p.frame.topLeft,
                    size = p.frame.size,
                    style = Stroke(width = 2f),
                )
            }
        }
    }
    clipRect(fit.clip.left, fit.clip.top, fit.clip.right, fit.clip.bottom) {
        // Opaque reps leave the game's rect uncovered; translucent ones draw across it.
        val window = fit.game?.takeIf { !fit.rep.translucent }
        if (window != null) {
            // ClipOp.Difference removes the game rect from the skin clip, so nothing in items
            // lands on it.
            clipRect(window.left, window.top, window.right, window.bottom, ClipOp.Difference, items)
        } else {
            items()
        }
        // Held items (the first 64) get a translucent white rounded rect over their frame,
        // drawn inside the skin's clip.
        for ((i, p) in fit.items.withIndex()) {
            // Shifting a Long by 64 or more uses only the low 6 bits and would wrap to bit 0, so
            // items past index 63 are never highlighted.
            if (i < 64 && held.and(1L shl i) != 0L) {
                // Half the shorter side rounds the ends fully, e.g. a 40×20 frame gets radius 10.
                val r = minOf(p.frame.width, p.frame.height) / 2
                drawPixelRoundRect(
                    Color(0x40FFFFFF),
                    Offset(p.frame.left, p.frame.top),
                    Size(p.frame.width, p.frame.height),
                    r,
                    gbaPixelPx(this),
                )
            }
        }
    }
}

/** [fit]'s items as geometry, for the shared nearest-item hit test. */
internal fun skinPlaced(fit: SkinFit, dp: Float) =
    TouchGeometry.Placed(fit.w, fit.h, fit.items.map { p ->
        TouchGeometry.Item(
            p.item.buttons.firstOrNull() ?: TouchButton.DPAD,
            p.frame.center.x, p.frame.center.y, p.frame.width, p.frame.height,
            TouchGeometry.Shape.PILL,
        )
    }, TouchPreset.CLASSIC, dp)
