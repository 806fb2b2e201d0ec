package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import kotlin.math.roundToInt

private const val PMD_WINDOW_PAD = 5

/** Backdrop: a vertical gradient from [PmdColors.BACKDROP_TOP] to [PmdColors.BACKDROP_BOTTOM]. */
@Composable
fun PmdBackdrop(modifier: Modifier = Modifier.fillMaxSize()) {
    Canvas(modifier) { drawRect(Brush.verticalGradient(listOf(PmdColors.BACKDROP_TOP, PmdColors.BACKDROP_BOTTOM))) }
}

/**
 * A message window in the PMD idiom: a solid fill, framed by the [PmdColors.FRAME] ring of pixel borders.
 *
 * Each FRAME entry gives a border strip's colour and its width in GBA px. The content is inset by the sum of
 * those widths plus [PMD_WINDOW_PAD] GBA px.
 *
 * [fill] is the window's interior colour. [metrics] trims the font's line box (see [trimText]); [bottom] trims
 * the descent too. With [metrics] null the content's layout is left untouched.
 */
@Composable
fun PmdWindow(
    modifier: Modifier = Modifier,
    fill: Color = PmdColors.FILL,
    metrics: GbaTextMetrics? = null,
    bottom: Boolean = false,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    // Size of one GBA pixel in screen px.
    val gba = gbaPixelPx(density)
    // Frame widths and padding are in GBA px, so they are scaled by gba and then turned into dp
    // for padding.
    val chromeDp = with(density) { ((PmdColors.FRAME.sumOf { it.second } + PMD_WINDOW_PAD) * gba).toDp() }
    Box(
        modifier = modifier
            .drawBehind {
                drawLayeredBox(PmdColors.FRAME.inPx(gba), fill, 3 * gba)
            }
            .padding(chromeDp),
    ) {
        Box(if (metrics != null) Modifier.trimText(metrics, bottom) else Modifier) { content() }
    }
}

/**
 * Trim the excess in the font's line box so text sits tight inside a GBA window.
 *
 * The child is measured taller by 5 font pixels at the top (plus 3 at the bottom for a [bottom] bar), drawn
 * shifted up by the top trim, and reported shorter by both trims, so the window's own height drops the
 * font's leading.
 */
private fun Modifier.trimText(m: GbaTextMetrics, bottom: Boolean): Modifier = this.layout { measurable, constraints ->
    val topTrim = (5 * m.fontPixel).roundToInt()
    val bottomTrim = if (bottom) (3 * m.fontPixel).roundToInt() else 0
    // Raise a bounded max height by both trims, so the child may still fill the parent's limit
    // once they are subtracted. With fontPixel 2, the trims are 10 and 6, and a 100 px limit lets
    // the child reach 116 px while reporting at most 100. Unbounded constraints pass through
    // unchanged.
    val ph = measurable.measure(if (constraints.hasBoundedHeight) constraints.copy(maxHeight = constraints.maxHeight + topTrim + bottomTrim) else constraints)
    // Placing at -topTrim pushes the top trim above the box. The floor at zero keeps the reported
    // height legal when the child is shorter than both trims.
    layout(ph.width, (ph.height - topTrim - bottomTrim).coerceAtLeast(0)) { ph.place(0, -topTrim) }
}
