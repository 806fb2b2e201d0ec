package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.garromex.app.companion.HomeCard
import com.garromex.app.companion.LibraryLayout
import com.garromex.app.companion.ui.theme.MenuBarPlace
import com.garromex.app.companion.ui.theme.TabBarPlace

// Tile art painters: each gets the tile's art, its three colours, the text metrics
// (whose unit `u` is one art pixel) and the scope to draw into.
private val tileArtBehind1: (WizardArt, Color, Color, Color, GbaTextMetrics, DrawScope) -> Unit = { art, paper, _, _, metrics, sc ->
    sc.drawPixelRoundRect(paper, radius = with(sc) { metrics.u.toPx() } * 3, pixel = with(sc) { metrics.u.toPx() })
}

private val tileArtBehind3: (WizardArt, Color, Color, Color, GbaTextMetrics, DrawScope) -> Unit = { art, paper, _, _, metrics, sc ->
    sc.drawPixelRoundRect(paper, radius = with(sc) { metrics.u.toPx() } * 3, pixel = with(sc) { metrics.u.toPx() })
}

/**
 * The cast throws ClassCastException unless this painter is only paired with WizardArt.TabPlace;
 * the same holds for the casts in the other canvas painters.
 */
private val tileArtCanvas6: (WizardArt, Color, Color, Color, GbaTextMetrics, DrawScope) -> Unit = { art, paper, well, band, metrics, sc ->
    sc.drawTabPlace((art as WizardArt.TabPlace).place, false, paper, well, band, with(sc) { metrics.u.toPx() })
}

private val tileArtCanvas7: (WizardArt, Color, Color, Color, GbaTextMetrics, DrawScope) -> Unit = { art, paper, well, band, metrics, sc ->
    // The bottom bar, drawn compact or not as the chosen size says.
    val size = art as WizardArt.TabSize
    sc.drawTabPlace(TabBarPlace.BOTTOM, size.compact, paper, well, band, with(sc) { metrics.u.toPx() })
}

private val tileArtCanvas8: (WizardArt, Color, Color, Color, GbaTextMetrics, DrawScope) -> Unit = { art, paper, well, band, metrics, sc ->
    sc.drawTabShow(art as WizardArt.TabShow, paper, well, band, with(sc) { metrics.u.toPx() })
}

private val tileArtCanvas15: (WizardArt, Color, Color, Color, GbaTextMetrics, DrawScope) -> Unit = { art, paper, ink, band, metrics, sc ->
    sc.drawAddPicture(paper, ink, with(sc) { metrics.u.toPx() })
}

private val tileArtCanvas16: (WizardArt, Color, Color, Color, GbaTextMetrics, DrawScope) -> Unit = { art, paper, well, band, metrics, sc ->
    sc.drawHomeCard((art as WizardArt.Home).card, paper, well, band, with(sc) { metrics.u.toPx() })
}

private val tileArtCanvas17: (WizardArt, Color, Color, Color, GbaTextMetrics, DrawScope) -> Unit = { art, paper, well, band, metrics, sc ->
    sc.drawLibrary((art as WizardArt.Library).layout, paper, well, band, with(sc) { metrics.u.toPx() })
}

private val tileArtCanvas18: (WizardArt, Color, Color, Color, GbaTextMetrics, DrawScope) -> Unit = { art, paper, well, band, metrics, sc ->
    val mb = art as WizardArt.MenuBar
    // AUTO is drawn as the left bar.
    val place = when (mb.place) {
        MenuBarPlace.AUTO, MenuBarPlace.LEFT -> TabBarPlace.LEFT
        MenuBarPlace.RIGHT -> TabBarPlace.RIGHT
        MenuBarPlace.TOP -> TabBarPlace.TOP
        MenuBarPlace.BOTTOM -> TabBarPlace.BOTTOM
    }
    sc.drawTabPlace(place, mb.compact, paper, well, band, with(sc) { metrics.u.toPx() })
}

private fun DrawScope.drawAddPicture(paper: Color, ink: Color, p: Float) {
    drawPixelRoundRect(paper, radius = p * 3, pixel = p)
    val w = size.width
    val h = size.height
    // a faint picture field, a small square and a plus sign
    drawRect(ink.copy(alpha = 0.25f), Offset(w * 0.2f, h * 0.55f), Size(w * 0.6f, h * 0.25f))
    drawRect(ink.copy(alpha = 0.35f), Offset(w * 0.6f, h * 0.25f), Size(p * 4, p * 4))
    // The plus is centred at (0.32w, 0.36h), with arms 0.16·min(w, h) long and 2p thick. For
    // w=100, h=80, p=2 the bar spans x 19.2–44.8 and y 26.8–30.8.
    drawRect(ink, Offset(w * 0.32f - minOf(w, h) * 0.16f, h * 0.36f - p), Size(minOf(w, h) * 0.16f * 2, p * 2))
    drawRect(ink, Offset(w * 0.32f - p, h * 0.36f - minOf(w, h) * 0.16f), Size(p * 2, minOf(w, h) * 0.16f * 2))
}

private fun DrawScope.drawHomeCard(card: HomeCard, paper: Color, well: Color, band: Color, p: Float) {
    // The three home windows, the chosen one lit in the accent.
    drawPixelRoundRect(well, radius = p * 3, pixel = p)
    // Inner area inset 3p on each side; every box below is offset by p * 3.
    val w = size.width - p * 6
    val h = size.height - p * 6
    // PARTY and MAP leave a 0.02w gap between them; TRAINER starts 2p below their 0.62h bottom
    // edge.
    val boxes = mapOf(
        HomeCard.PARTY to Rect(p * 3, p * 3, p * 3 + w * 0.49f, p * 3 + h * 0.62f),
        HomeCard.MAP to Rect(p * 3 + w * 0.51f, p * 3, p * 3 + w, p * 3 + h * 0.62f),
        HomeCard.TRAINER to Rect(p * 3, p * 3 + h * 0.62f + p * 2, p * 3 + w, p * 3 + h),
    )
    for ((c, r) in boxes) {
        drawRect(if (c == card) band else paper.copy(alpha = 0.5f), r.topLeft, r.size)
    }
}

private fun DrawScope.drawLibrary(layout: LibraryLayout, paper: Color, well: Color, band: Color, p: Float) {
    drawPixelRoundRect(well, radius = p * 3, pixel = p)
    val w = size.width - p * 6
    val h = size.height - p * 6
    // x, y, bw and bh are fractions of the inner area, so 1.0 reaches its far edge.
    fun box(x: Float, y: Float, bw: Float, bh: Float, fill: Color = paper) =
        drawRect(fill, Offset(p * 3 + x * w, p * 3 + y * h), Size(bw * w, bh * h))
    when (layout) {
        LibraryLayout.LIST -> {
            // stacked rows: cover + title line.
            repeat(4) { i ->
                val y = 0.0f + i * 0.26f
                box(0.0f, y, 0.18f, 0.20f, band)     // cover thumb
                // Title width shrinks by 0.06 per row: 0.6, 0.54, 0.48, 0.42.
                box(0.22f, y + 0.06f, 0.6f - i * 0.06f, 0.08f) // title line
            }
        }
        // Columns step 0.26 with width 0.22, so the fourth one ends exactly at 1.0.
        LibraryLayout.GRID -> {
            // a 4x2 wall of covers, the first one lit.
            repeat(2) { r -> repeat(4) { c -> box(c * 0.26f, r * 0.52f, 0.22f, 0.44f, if (r == 0 && c == 0) band else paper) } }
        }
        // The slabs span 0.02 to 0.98; the raised middle one ends at 0.80 instead of 0.98.
        LibraryLayout.CARTRIDGES -> {
            // game-pak slabs side by side, the middle one raised and lit.
            repeat(5) { i -> box(0.02f + i * 0.20f, if (i == 2) 0.0f else 0.18f, 0.16f, 0.80f, if (i == 2) band else paper) }
        }
        LibraryLayout.CAROUSEL -> {
            // the chosen cover big and centered, neighbors peeking small.
            box(0.0f, 0.25f, 0.20f, 0.50f); box(0.80f, 0.25f, 0.20f, 0.50f)
            box(0.25f, 0.05f, 0.50f, 0.90f, band)
        }
        LibraryLayout.SPOTLIGHT -> {
            // one big cover + a strip of small ones below.
            box(0.0f, 0.0f, 1.0f, 0.66f, band)
            // The last thumb starts at 0.82 and ends at 1.0; a 0.08 gap separates the strip from
            // the big cover.
            repeat(5) { i -> box(0.0f + i * 0.205f, 0.74f, 0.18f, 0.26f) }
        }
    }
}
