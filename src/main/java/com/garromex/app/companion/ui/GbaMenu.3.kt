package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity

/** Vertical gap between option windows; left out when the windows are joined. */
@Composable
fun WindowGap(m: GbaTextMetrics) {
    if (!OptionColors.joined) Spacer(Modifier.height(m.u * 4))
}

/**
 * Null outside any OptionListWindow.
 */
val LocalWindowInset = staticCompositionLocalOf<WindowEdge?>() { null }

/**
 * Option list window: the look's layered rings drawn behind the content,
 * padded by the ring width plus the look's side padding.
 */
@Composable
fun OptionListWindow(
    m: GbaTextMetrics,
    modifier: Modifier = Modifier,
    // Fill of the window body; defaults to the current option look's list fill.
    fill: Color = getOptionLook().listFill,
    // Extra padding, in units, around the content.
    extra: Int = 0,
    content: @Composable () -> Unit,
) {
    val u = m.u
    val look = getOptionLook()
    val layers = look.listLayers
    // Ring width in units, plus a two-unit margin.
    val ring = layers.sumOf { it.second } + 2
    Box(
        modifier = modifier
            .drawBehind {
                // drawBehind comes before padding in the chain, so the rings cover the whole box,
                // padding included, beneath the content.
                drawLayeredBox(inPx(layers, toPx(u)), fill, 2f * toPx(u))
            }
            .padding(
                horizontal = u * (ring + look.windowPadSides + extra),
                vertical = u * (ring + extra),
            ),
    ) {
        // Publish this window's inner edges, in pixels, to the content.
        val d = LocalDensity.current
        // Pixel width of the drawn ring. Subtracting it from the padding gives the space between
        // the ring's inner edge and the content, not the distance from the box's outer edge.
        val ringPx = inPx(layers, d.toPx(u)).sumOf { it.second.toDouble() }.toFloat()
        val u2p = d.toPx(u)
        // Bottom clearance is what remains of the two-unit margin after the ring, clamped so it is
        // never negative.
        val inset = WindowEdge(
            horizontal = u2p * (ring + look.windowPadSides + extra) - ringPx,
            vertical = u2p * (ring + extra) - ringPx,
            bottomClearance = (2f * u2p - ringPx).coerceAtLeast(0f),
        )
        CompositionLocalProvider(
            LocalWindowInset provides inset,
            content = content,
        )
    }
}
