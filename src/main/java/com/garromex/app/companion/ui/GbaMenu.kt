package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Option look in effect; defaults to the live look. */
val LocalOptionLook = staticCompositionLocalOf<OptionLook> { OptionLook.Live }

/** Offsets from the options content out to the page scrim's edges. */
val LocalScrimBleed = staticCompositionLocalOf { PaddingValues(0.dp) }

/** Start overlay state of the enclosing screen (null elsewhere). */
val LocalOverlayStart = staticCompositionLocalOf<OverlayStart?> { null }

/** Overlay stack of the enclosing screen (null elsewhere). */
val LocalOverlayStack = staticCompositionLocalOf<OverlayStack?> { null }

private const val SLIDER_MAX = 110

/** Backdrop color of the HGSS palette. */
private val HGSS_BACKDROP = Color(0xFF8ADBDB)

/** Darkest night-blue tone. */

val optionLook: OptionLook
    @Composable get() = LocalOptionLook.current

/** Divider along the bottom of a row: a solid bar when a body style is set,
 *  otherwise a dashed line. */
fun DrawScope.drawRowDivider(color: Color, u: Float, start: Float) {
    if (OptionColors.style != null) {
        // The bar is u thick along the bottom edge, inset by start on both sides.
        drawRect(color, Offset(start, size.height - u), Size(size.width - 2 * start, u))
        return
    }
    // The stroke is 2u wide and centred on this y, so it covers the last 2u of the row. Dashes are
    // 6u long with 2u gaps.
    val y = size.height - u
    drawLine(color, Offset(start, y), Offset(size.width - start, y), 2 * u,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6 * u, 2 * u)))
}

/** Nested rounded frames, outermost layer first: each layer is a color and its
 *  thickness, and the next layer starts inside the previous one. */
fun DrawScope.drawLayeredFrame(layers: List<Pair<Color, Float>>, radius: Float) {
    var off = 0f
    var r = radius
    for ((color, t) in layers) {
        // A radius can go below zero once the thicknesses add up past it, so it is clamped to 0
        // here.
        drawPixelRoundFrame(color, Offset(off, off),
            Size(size.width - 2 * off, size.height - 2 * off),
            r.coerceAtLeast(0f), t)
        // Each layer starts inside the previous one and its radius shrinks by the same thickness,
        // so the corners stay concentric. With radius 10 and thicknesses 2 and 3, the layers sit
        // at offset 0, 2 and 5 with radii 10, 8 and 5.
        off += t; r -= t
    }
}

@Composable
fun OptionTitleWindow(title: String, m: GbaTextMetrics, modifier: Modifier = Modifier,
                                         title2: String? = null, onBack: (() -> Unit)? = null, content: (@Composable () -> Unit)? = null, lines: Int = 1, header: Boolean = false,
                                         trailing: @Composable RowScope.() -> Unit = {}) = KeepCaps {
    val style = OptionColors.bodyStyle
    val radius = style?.radius ?: 10.dp
    val inset = style?.outlineWidth ?: 1.dp
    // One pixel width serves as both the title hairline and the frame stroke, but the hairline
    // only applies when a body style is set.
    val u = with(LocalDensity.current) { inset.toPx() }
    val colors = PkPanel.colors
    BoxWithConstraints(modifier, contentAlignment = Alignment.CenterStart) {
        val scrim = LocalScrimBleed.current
        val direction = LocalLayoutDirection.current
        // reach past the content padding out to the page scrim's edges
        val bs = -scrim.calculateStartPadding(direction)
        val bt = -scrim.calculateTopPadding()
        // The window is widened by both side bleeds and shifted back by the start bleed. With
        // maxWidth 300dp and 16dp bleed on each side, it is 332dp wide at x = -16dp.
        val width = (maxWidth + scrim.calculateStartPadding(direction) + scrim.calculateEndPadding(direction)).coerceAtLeast(0.dp)
        TitleWindow(Modifier.offset(bs, bt).width(width).heightIn(min = 29.dp),
                title = title, onBack = onBack, lines = lines, header = header,
                shape = if (style != null) RoundedCornerShape(radius) else PkPanel.shape,
                color = if (style != null) Color.Unspecified else colors.uiAccentSoft,
                topColor = if (style != null) Color.Unspecified else colors.uiAccent,
                fontWeight = if (OptionColors.palette == OptionPalette.HGSS) FontWeight.Normal else FontWeight.Bold,
                hairline = if (style != null) u else 0f,
                borderColor = if (style != null || OptionColors.palette != OptionPalette.HGSS) Color.Unspecified else PkPanel.colors.outline,
                trailing = trailing,
                content = content ?: {
                    // The title may wrap to two lines, while title2 is held to one.
                    Text(title, lineHeight = m.text,
                            style = OptionColors.baseStyle(OptionColors.bodySize, if (OptionColors.style != null) FontWeight.Normal else FontWeight.Bold, PkPanel.colors.pageText, m),
                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                    if (title2 != null) Text(title2, lineHeight = m.text,
                            style = OptionColors.baseStyle(OptionColors.bodySize, if (OptionColors.style != null) FontWeight.Normal else FontWeight.Bold, PkPanel.colors.pageText, m),
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                })
        // Drawn after the title window so the outline sits on top of it. It uses the same offset
        // and width so the two line up.
        if (style != null) Canvas(Modifier.offset(bs, bt).width(width).height(maxHeight)) {
            drawPixelRoundFrame(style.color, Offset.Zero, size, radius.toPx(), u)
        }
    }
}
