package com.garromex.app.overlay

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.toArgb
import com.garromex.app.companion.ui.LOGO_PALETTE
import com.garromex.app.companion.ui.LOGO_ROWS

/**
 * Turns a [StoredOverlay] into a renderable [OverlayImage]: our drawn frames
 * through [BuiltInFrames] with the app's own sprite, imported artwork through
 * a downsampled decode so the renderer never handles more pixels than the
 * view needs.
 */
object OverlayBitmaps {

    private val logo by lazy {
        Sprite(LOGO_ROWS, LOGO_PALETTE.mapValues { it.value.toArgb() })
    }

    fun builtIn(style: BuiltInFrames.Style, viewW: Int, viewH: Int, gameW: Int, gameH: Int): OverlayImage {
        val f = BuiltInFrames.render(style, viewW, viewH, gameW, gameH, logo)
        return OverlayImage(
            Bitmap.createBitmap(f.argb, f.w, f.h, Bitmap.Config.ARGB_8888),
            f.window,
            f.scale,
            false,
        )
    }

    /** `viewW`x`viewH` = the view the image is rendered into, for downsampling. */
    fun imported(layer: StoredOverlay.Layer, viewW: Int, viewH: Int): OverlayImage? {
        // Power-of-two sample so the decode stays near the view's size.
        var sample = 1
        // Halving stops before either side drops below the view. A 4000x3000 layer in a 1000x800
        // view gets sample 2 (2000x1500), since sample 4 gives 750 < 800.
        while (layer.w / (sample * 2) >= viewW && layer.h / (sample * 2) >= viewH) sample *= 2
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // An unreadable or undecodable file yields null, not an exception.
        val bmp = BitmapFactory.decodeFile(layer.file.toString(), opts) ?: return null
        // With no stored viewport, the window is detected on the downsampled pixels, so it is in
        // the decoded bitmap's coordinates.
        val viewport = layer.viewport ?: run {
            val argb = IntArray(bmp.width * bmp.height)
            bmp.getPixels(argb, 0, bmp.width, 0, 0, bmp.width, bmp.height)
            OverlayWindow.find(argb, bmp.width, bmp.height)
        }
        return OverlayImage(bmp, viewport, 0, true)
    }
}
