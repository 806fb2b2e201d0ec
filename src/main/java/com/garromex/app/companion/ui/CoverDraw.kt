/*
 * Draw callback that paints a fixed cover image into the DrawScope through the theme's cropping
 * helper.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.garromex.app.companion.ui.theme.drawCropped

internal class CoverDraw(private val cover: ImageBitmap) : (DrawScope) -> Unit {
    override operator fun invoke(canvas: DrawScope) {
        canvas.drawCropped(cover)
    }
}
