package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import com.garromex.app.companion.i18n.tr

// Composables that draw the bag's mark legend and the bag cursor arrow.
@Composable
private fun MarkLegend(palette: BagPalette) {
    val metrics = rememberGbaTextMetrics(MARK_TEXT_SCALE)
    // fontPixel is in pixels, so it is converted to dp for the icon's size.
    val iconSide = with(LocalDensity.current) { metrics.fontPixel.toDp() }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = metrics.unit * 8, top = metrics.unit * 3, bottom = metrics.unit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ShadowedPixelIcon(
            icon = PixelIcons.itemAction,
            color = palette.text,
            shadow = palette.textShadow,
            metrics = metrics,
            side = iconSide,
        )
        GbaText(
            text = "USE or GIVE it from here".tr(),
            color = palette.text,
            shadow = palette.textShadow,
            metrics = metrics,
            modifier = Modifier.padding(start = metrics.unit * 4),
        )
    }
}

@Composable
private fun BagCursor(palette: BagPalette, metrics: GbaTextMetrics) {
    Canvas(Modifier.size(metrics.unit * 8, metrics.lineHeight)) {
        val s = metrics.fontPixel

        // Right-pointing triangle, offset by (x, y) in pixels.
        fun DrawScope.arrow(x: Float, y: Float, color: Color) {
            val path = Path().apply {
                moveTo(x, y + 4 * s)
                // The tip sits at 8.5, midway between the 4 and 13 ends, giving a triangle 5 font
                // pixels wide and 9 tall; with fontPixel 3 it spans x to x+15.
                lineTo(x + 5 * s, y + 8.5f * s)
                lineTo(x, y + 13 * s)
                close()
            }
            drawPath(path, color)
        }
        // The shadow is drawn first, one font pixel right and down, so the main arrow painted next
        // covers all of it except a one-pixel edge; swapping these calls would hide the arrow
        // under its shadow.
        arrow(s, s, palette.textShadow)
        arrow(0f, 0f, palette.text)
    }
}

private const val MARK_TEXT_SCALE = 0.8f
