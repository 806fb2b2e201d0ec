package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.rememberTextMeasurer
import com.garromex.app.companion.ui.theme.pixelFontFamily
import kotlin.math.max

/**
 * A one-line GBA label shrunk until it fits its width: the given metrics, then the 0.75-size ones,
 * each at narrower horizontal scales (moved here from BattleButtons.kt; the battle menus, the
 * support ask and the items list share it).
 */
@Composable
fun FittedGbaText(
    text: String,
    color: Color,
    shadow: Color,
    m: GbaTextMetrics,
    modifier: Modifier = Modifier,
    synthBold: Boolean = false,
) {
    // The candidates are the given metrics, then 0.75-size metrics. Each is tried at the
    // horizontal scales its font-pixel sizes give.
    val small = rememberGbaTextMetrics(0.75f)
    val measurer = rememberTextMeasurer()
    val family = pixelFontFamily()
    val scaleX = gameFontScaleX(m)
    BoxWithConstraints(modifier) {
        val maxW = constraints.maxWidth

        // Candidate font pixel sizes, largest first.
        fun widths(metrics: GbaTextMetrics): List<Float> =
            listOf(metrics.fontPixel, metrics.fontPixel - 1f, 1.5f, 1f)
                .filter { it in 1f..metrics.fontPixel }
                .distinct()
                .sortedDescending()

        val options = listOf(m, small).flatMap { metrics ->
            widths(metrics).map { metrics to it / metrics.fontPixel * scaleX }
        }
        // First (metrics, horizontal scale) whose label fits; otherwise the smallest.
        val (metrics, sx) = options.firstOrNull { (metrics, sx) ->
            max(
                measurer.measure(text, gbaTextStyle(family, metrics), softWrap = false, maxLines = 1).size.width * sx,
                measurer.measure(text, gbaTextStyle(family, metrics, sx), softWrap = false, maxLines = 1)
                    .size.width.toFloat(),
            ) + metrics.fontPixel <= maxW
        } ?: options.last()
        // The label is drawn with the chosen metrics and horizontal scale; synthBold passes
        // through unchanged.
        GbaText(text, color, shadow, metrics, synthBold = synthBold, scaleX = sx)
    }
}
