package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.luminance
import com.garromex.app.companion.ui.theme.AppColors

fun DrawScope.drawGitHubMark(ink: Color) {
    // One grid unit taken from the shorter side, so the mark stays square and centred. For a 48x32
    // canvas s is 32/24 ≈ 1.33, the grid spans 32 px and starts 8 px in from the left.
    val s = size.minDimension / 24f

    // Maps a point on a 24x24 grid to an offset centred in the canvas.
    fun o(x: Float, y: Float) = Offset((size.width - 24f * s) / 2f + x * s, (size.height - 24f * s) / 2f + y * s)
    // A radius of 10 units leaves a 2-unit margin inside the 24-unit grid.
    drawCircle(ink, radius = 10f * s, center = o(12f, 12f))
    // The cat silhouette contrasts with the circle: white on dark ink, near-black on light ink.
    val body = if (ink.luminance() < 0.5f) Color.White else Color(0xFF202020)
    // The silhouette is drawn after the circle so it sits on top of it.
    drawPath(Path().apply {
        moveTo(o(7f, 18f).x, o(7f, 18f).y); lineTo(o(7f, 10f).x, o(7f, 10f).y); lineTo(o(7.5f, 6f).x, o(7.5f, 6f).y)
        lineTo(o(10f, 7.8f).x, o(10f, 7.8f).y); lineTo(o(14f, 7.8f).x, o(14f, 7.8f).y); lineTo(o(16.5f, 6f).x, o(16.5f, 6f).y)
        lineTo(o(17f, 10f).x, o(17f, 10f).y); lineTo(o(17f, 14f).x, o(17f, 14f).y)
        quadraticBezierTo(o(17f, 16.5f).x, o(17f, 16.5f).y, o(14.5f, 17f).x, o(14.5f, 17f).y); lineTo(o(14.5f, 21.5f).x, o(14.5f, 21.5f).y)
        lineTo(o(9.5f, 21.5f).x, o(9.5f, 21.5f).y); lineTo(o(9.5f, 17f).x, o(9.5f, 17f).y)
        quadraticBezierTo(o(7f, 16.5f).x, o(7f, 16.5f).y, o(7f, 14f).x, o(7f, 14f).y); close()
    }, body)
}

fun DrawScope.drawDiscordMark(ink: Color) {
    val s = size.minDimension / 24f

    // Maps a point on a 24x24 grid to an offset centred in the canvas.
    fun o(x: Float, y: Float) = Offset((size.width - 24f * s) / 2f + x * s, (size.height - 24f * s) / 2f + y * s)
    drawPath(Path().apply {
        moveTo(o(5f, 6.5f).x, o(5f, 6.5f).y); quadraticBezierTo(o(8f, 5f).x, o(8f, 5f).y, o(9.5f, 5.2f).x, o(9.5f, 5.2f).y)
        lineTo(o(10.2f, 6.6f).x, o(10.2f, 6.6f).y); lineTo(o(13.8f, 6.6f).x, o(13.8f, 6.6f).y); lineTo(o(14.5f, 5.2f).x, o(14.5f, 5.2f).y)
        quadraticBezierTo(o(16f, 5f).x, o(16f, 5f).y, o(19f, 6.5f).x, o(19f, 6.5f).y); quadraticBezierTo(o(21.5f, 11f).x, o(21.5f, 11f).y, o(21f, 16.5f).x, o(21f, 16.5f).y)
        quadraticBezierTo(o(18.5f, 18.5f).x, o(18.5f, 18.5f).y, o(16f, 19f).x, o(16f, 19f).y); lineTo(o(15f, 17.3f).x, o(15f, 17.3f).y)
        quadraticBezierTo(o(12f, 18f).x, o(12f, 18f).y, o(9f, 17.3f).x, o(9f, 17.3f).y); lineTo(o(8f, 19f).x, o(8f, 19f).y)
        quadraticBezierTo(o(5.5f, 18.5f).x, o(5.5f, 18.5f).y, o(3f, 16.5f).x, o(3f, 16.5f).y); quadraticBezierTo(o(2.5f, 11f).x, o(2.5f, 11f).y, o(5f, 6.5f).x, o(5f, 6.5f).y); close()
    }, ink)
    // The eyes are drawn after the body so they stay visible, and they are always white whatever
    // the ink. Their centres at x 9.1 and 14.9 sit 2.9 units either side of 12.
    drawOval(Color.White, topLeft = o(7.6f, 10.5f), size = Size(3f * s, 3.4f * s))
    drawOval(Color.White, topLeft = o(13.4f, 10.5f), size = Size(3f * s, 3.4f * s))
}

// Vector logo in the modern look, pixel-art logo otherwise; the snow theme picks its own variant.
@Composable
fun AppLogo(modifier: Modifier = Modifier) {
    val snow = AppColors.theme.snow
    // The modern check comes first, so the snow theme only picks between variants within each
    // look.
    if (modernView) {
        Canvas(modifier) {
            if (snow) drawModernSnowLogo() else drawModernLogo()
        }
    } else if (snow) {
        PixelArt(SNOW_LOGO_ROWS, SNOW_LOGO_PALETTE, modifier)
    } else {
        PixelArt(LOGO_ROWS, LOGO_PALETTE, modifier)
    }
}
