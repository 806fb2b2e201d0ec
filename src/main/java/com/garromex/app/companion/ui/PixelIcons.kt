package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

/** Draw a pixel-art bitmap in a single color; '1' pixels are the ink. */
@Composable
fun PixelIcon(bitmap: List<String>, color: Color, modifier: Modifier = Modifier) {
    // Modern view: bitmaps with a matching vector glyph are drawn as that glyph.
    if (modernView) ModernGlyph.forPixel(bitmap)?.let { ModernIcon(it, color, modifier); return }
    PixelArt(bitmap, mapOf('1' to color), modifier)
}

/** Draw a pixel-art bitmap with a one-character palette. Integer-scaled, hard edges. */
@Composable
fun PixelArt(
    bitmap: List<String>,
    palette: Map<Char, Color>,
    modifier: Modifier = Modifier
) {
    // Modern view: the Poké Ball is drawn as a vector, coloured from the palette.
    if (modernView && bitmap === PixelIcons.pokeBall) {
        androidx.compose.foundation.Canvas(modifier) {
            drawModernBall(palette['R'], palette['W'], palette['K'])
        }
        return
    }
    // Short rows just leave their trailing cells blank. An empty bitmap makes maxOf throw.
    val cols = bitmap.maxOf { it.length }
    Canvas(modifier) {
        // Whole-number scale so every pixel is the same size, never below 1 even if the canvas is
        // smaller than the bitmap. A 100×60 canvas with a 16×16 bitmap gives min(6.25, 3.75) → 3,
        // centred at ox = 26, oy = 6.
        val scale = floor(min(size.width / cols, size.height / bitmap.size)).coerceAtLeast(1f)
        val ox = floor((size.width - cols * scale) / 2f)
        val oy = floor((size.height - bitmap.size * scale) / 2f)
        bitmap.forEachIndexed { row, line ->
            line.forEachIndexed { col, c ->
                val color = palette[c] ?: return@forEachIndexed
                drawRect(
                    color,
                    Offset(ox + col * scale, oy + row * scale),
                    Size(scale, scale)
                )
            }
        }
    }
}

/**
 * Draws the bitmap's '1' pixels in [color] with a one-pixel shadow in [shadowColor]
 * to the right, below and diagonally below-right of the ink.
 */
@Composable
fun ShadowedPixelIcon(
    bitmap: List<String>,
    color: Color,
    shadowColor: Color,
    m: GbaTextMetrics,
    modifier: Modifier = Modifier,
    pixelSize: Dp = m.u
) {
    // Modern view: mapped glyphs are drawn as vectors; anything unmapped keeps the
    // pixel renderer below.
    if (modernView) {
        ModernGlyph.forPixel(bitmap)?.let { glyph ->
            val dim = pixelSize * (maxOf(bitmap.size, bitmap.maxOf { it.length }) + 1)
            ModernIcon(glyph, color, modifier.size(dim))
            return
        }
    }
    // One extra row and column so the shadow of ink on the last row or column still has a cell.
    val rows = bitmap.size + 1
    val cols = bitmap.maxOf { it.length } + 1
    val outlined = List(rows) { y ->
        String(CharArray(cols) { x ->
            when {
                // Ink is tested first, so ink always covers a shadow cast by a neighbour.
                bitmap.isInk(x, y) -> 'F'
                bitmap.isInk(x - 1, y) || bitmap.isInk(x, y - 1) || bitmap.isInk(x - 1, y - 1) -> 'S'
                else -> '.'
            }
        })
    }
    PixelArt(outlined, mapOf('F' to color, 'S' to shadowColor),
        modifier.size(pixelSize * cols, pixelSize * rows))
}

/**
 * Coordinates outside the bitmap, including -1, count as no ink instead of throwing.
 */
private fun List<String>.isInk(x: Int, y: Int) = getOrNull(y)?.getOrNull(x) == '1'

/** Gold pixel-art trophy. */
@Composable
fun GoldTrophy(modifier: Modifier = Modifier) {
    PixelArt(
        PixelIcons.trophy,
        mapOf('1' to Color(0xFFF8C800), '2' to Color(0xFFB07000)),
        modifier.fillMaxSize()
    )
}

/** Coffee cup icon. */
@Composable
fun CoffeeCup(modifier: Modifier = Modifier) {
    // Modern view: a flat vector mark in the mark ink color.
    if (modernView) {
        Canvas(modifier.fillMaxSize()) { drawCoffeeMark(markInk()) }
        return
    }
    PixelArt(
        PixelIcons.coffee,
        mapOf(
            'K' to markInk(),
            'B' to Color(0xFF784020),
            'C' to Color(0xFFFFDD00),
            'S' to Color(0xFF909090)
        ),
        modifier.fillMaxSize()
    )
}

// Ink for the marks: light on the dark theme, near-black otherwise.
private fun markInk() = if (OptionColors.dark) Color(0xFFD8DCE4) else Color(0xFF202020)

/** Ko-fi mug icon. */
@Composable
fun KofiMug(modifier: Modifier = Modifier) {
    if (modernView) {
        Canvas(modifier.fillMaxSize()) { drawKofiMark(markInk()) }
        return
    }
    PixelArt(
        PixelIcons.kofi,
        mapOf(
            'K' to markInk(),
            'W' to Color.White,
            'R' to Color(0xFFFF5E5B)
        ),
        modifier.fillMaxSize()
    )
}

/** Patreon mark. */
@Composable
fun PatreonMark(modifier: Modifier = Modifier) {
    if (modernView) {
        Canvas(modifier.fillMaxSize()) {
            drawPatreonMark(Color(if (OptionColors.dark) 0xFF9FB6C8 else 0xFF052D49))
        }
        return
    }
    PixelArt(
        PixelIcons.patreon,
        mapOf(
            'K' to markInk(),
            'D' to Color(if (OptionColors.dark) 0xFF9FB6C8 else 0xFF052D49),
            'P' to Color(0xFFFF424D),
            'H' to Color(0xFFFFA0A4)
        ),
        modifier.fillMaxSize()
    )
}

/** Pixel-art daisy in the option value and favorite colors. */
@Composable
fun SiteDaisy(modifier: Modifier = Modifier) {
    PixelArt(
        PixelIcons.daisy,
        mapOf('P' to OptionColors.value, 'C' to OptionColors.favorite),
        modifier.fillMaxSize()
    )
}

/** Discord mark. */
@Composable
fun DiscordMark(modifier: Modifier = Modifier) {
    if (modernView) {
        androidx.compose.foundation.Canvas(modifier.fillMaxSize()) {
            drawDiscordMark(Color(if (OptionColors.dark) 0xFF8C95FF else 0xFF5865F2))
        }
        return
    }
    PixelIcon(
        PixelIcons.discord,
        Color(if (OptionColors.dark) 0xFF8C95FF else 0xFF5865F2),
        modifier.fillMaxSize()
    )
}

/** Poké Ball that rocks back and forth, then rests, on a loop. */
@Composable
fun RockingPokeBall(modifier: Modifier = Modifier) {
    val phase by rememberLoopPhase(1400, 20)
    // The first 60% of the loop moves and the last 40% holds still. At phase 0.30 the angle is -20
    // + 40 × 0.5 = 0.
    val deg = when { // tilt to -20°, swing over to +20°, settle back to 0°, then hold
        phase < 0.15f -> -20f * (phase / 0.15f)
        phase < 0.45f -> -20f + 40f * ((phase - 0.15f) / 0.3f)
        phase < 0.60f -> 20f * (1f - (phase - 0.45f) / 0.15f)
        else -> 0f
    }
    PixelArt(
        PixelIcons.pokeBall,
        mapOf(
            'K' to Color(0xFF202020),
            'R' to Color(0xFFE83028),
            'W' to Color.White,
            'H' to Color(0xFFF8A8A0)
        ),
        modifier.graphicsLayer {
            // Rotation snaps to 10° steps.
            rotationZ = (deg / 10f).roundToInt() * 10f
            transformOrigin = TransformOrigin(0.5f, 1f) // pivot at the bottom centre
        }
    )
}
