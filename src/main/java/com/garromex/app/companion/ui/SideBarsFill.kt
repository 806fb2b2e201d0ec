package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset

import com.garromex.app.companion.ui.theme.CustomLook
import com.garromex.app.companion.ui.theme.LookPicture
import com.garromex.app.companion.ui.theme.LookPictureImage
import com.garromex.app.companion.ui.theme.drawCropped

import kotlin.Pair

/**
 * Black background whose strips beside [rect] are filled with the configured bar pictures.
 * Nothing is drawn over the black when the bars are black or [rect] is null.
 */
@Composable
fun SideBarsFill(bars: CustomLook.Bars, rect: Rect?) {
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        if (bars.black || rect == null) return@BoxWithConstraints
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()
        // Bars go left/right when the horizontal margins are at least as large as the vertical ones.
        val sideCut = (rect.left + (w - rect.right)) >= (rect.top + (h - rect.bottom))
        // Example: on 1080×1920 with rect top 420 and bottom 1500, the side margins total 0 and
        // the vertical ones 840, so the strips are top and bottom.
        val firstRect = if (sideCut) Rect(0f, 0f, rect.left, h) else Rect(0f, 0f, w, rect.top)
        val secondRect = if (sideCut) Rect(rect.right, 0f, w, h) else Rect(0f, rect.bottom, w, h)
        // With no preview bitmaps, both strips fall back to the configured pictures.
        val (bmp1, bmp2) = CustomLook.previewBars ?: Pair(null, null)
        BarPicture(bars.first, bmp1, firstRect)
        // With only one preview bitmap, the second strip reuses the first so both strips match.
        BarPicture(bars.second, bmp2 ?: bmp1, secondRect)
    }
}

@Composable
private fun BarPicture(picture: LookPicture?, bitmap: ImageBitmap?, rect: Rect) {
    // Strips under two pixels are skipped, such as the zero-width strip left when the picture
    // touches an edge.
    if (rect.width < 2f || rect.height < 2f) return
    val density = LocalDensity.current
    val barModifier = Modifier
        .offset { IntOffset(rect.left.toInt(), rect.top.toInt()) }
        .size(with(density) { rect.width.toDp() }, with(density) { rect.height.toDp() })
    if (bitmap != null) {
        // Preview bitmaps are drawn scaled to fill the strip, cropped.
        Canvas(barModifier) { drawCropped(bitmap) }
    } else if (picture != null) {
        // Otherwise the configured picture fills the strip.
        Box(barModifier) {
            LookPictureImage(picture, Modifier.fillMaxSize(), maxSize = 1080)
        }
    }
}
