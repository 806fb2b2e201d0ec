package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.garromex.app.companion.LightCompanion
import com.garromex.app.companion.ui.theme.AppColors

import kotlin.math.roundToInt
import kotlin.math.sin

// A slow pixel-art snowfall painted over the screens of the themes that ask for it.

// `SnowOver` wraps its content in a full-size box and lays the snow on top only when the
// active theme has `snow` set, the in-game overlay is off and the light companion is off.
@Composable
fun SnowOver(content: @Composable () -> Unit) {
    val snow = AppColors.theme.snow && !OptionColors.inGame && !LightCompanion.on

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        content()
        if (snow) SnowFall()
    }
}

@Composable
fun SnowFall(modifier: Modifier = Modifier.fillMaxSize()) {
    // Three sprites, one per flake kind, built once and shared.
    val sprites = SPRITES

    val steps = rememberSteps(66) // ~15Hz: a slow, gentle drift
    // Seconds since start, wrapping every LOOP_S (600 s). For example, 9150 steps gives 610 s,
    // which becomes 10 s, so the pattern repeats every ten minutes.
    val fall = remember(steps) { derivedStateOf { steps.value.toFloat() / TICKS_PER_S % LOOP_S } }

    Canvas(
        modifier.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
    ) {
        val t = fall.value
        // At least one device pixel, so a low density never yields zero-size sprites or a division
        // by zero.
        val cell = PIXEL_DP.dp.toPx().roundToInt().coerceAtLeast(1)
        val cellPx = CELL_DP.dp.toPx()
        val area = size.width * size.height / (cellPx * cellPx)
        // Roughly one flake per CELL_DP square. The count never goes below MIN_FLAKES and never
        // exceeds the prebuilt list.
        val count = area.toInt().coerceIn(MIN_FLAKES, FLAKES.size)
        // Twelve sprite pixels of margin above and below. The largest sprite with its shadow is 10
        // pixels square, so flakes appear and vanish fully off-screen.
        val pad = 3f * cell * 4f

        for (i in 0 until count) {
            val f = FLAKES[i]
            val y = f.y0 * (size.height + 2f * pad) + f.speed.dp.toPx() * t
            // Wraps over the padded height, then shifts up by pad, so each flake re-enters above
            // the top edge.
            val py = y % (size.height + 2f * pad) - pad
            val drift = f.sway.dp.toPx() * sin(2.0 * PI * (t / f.period + f.phase)).toFloat()
            val px = f.x0 * size.width + drift

            val sheet = sprites[f.kind]
            // Snap to whole device pixels so the dusting stays crisp as it falls.
            drawImage(
                sheet,
                dstOffset = IntOffset(
                    (kotlin.math.floor(px / cell) * cell).toInt(),
                    (kotlin.math.floor(py / cell) * cell).toInt(),
                ),
                dstSize = IntSize(sheet.width * cell, sheet.height * cell),
                filterQuality = FilterQuality.None,
            )
        }
    }
}

// One flake sprite: `.` is background, `X` is snow, `O` is the ice-blue centre, and every
// non-`.` cell also casts a shadow shifted one cell down-right, behind the snow.
private fun sprite(rows: List<String>, shadow: Color): ImageBitmap {
    // One extra row and column hold the shadow's down-right shift. Rows are assumed to be as long
    // as there are rows.
    val side = rows.size + 1
    val px = IntArray(side * side)
    val snow = SNOW.toArgb()
    val ice = ICE.toArgb()
    val dark = shadow.toArgb()

    rows.forEachIndexed { y, row ->
        row.forEachIndexed { x, c ->
            if (c != '.') px[(y + 1) * side + x + 1] = dark
        }
    }
    // Drawn after the shadows so snow and ice overwrite them.
    rows.forEachIndexed { y, row ->
        row.forEachIndexed { x, c ->
            when (c) {
                'X' -> px[y * side + x] = snow
                'O' -> px[y * side + x] = ice
            }
        }
    }
    return imageBitmapOf(px, side, side)
}

// kind 0 small, 1 medium, 2 large.
private val FLAKE_ROWS = listOf(
    listOf("X.X.X", ".XXX.", "XXOXX", ".XXX.", "X.X.X"),
    listOf("...X...", ".X.X.X.", "..XXX..", "XXXOXXX", "..XXX..", ".X.X.X.", "...X..."),
    listOf(
        "...X.X...", ".X..X..X.", "X.X.X.X.X", "...XXX...", ".XXX" + "OXXX.",
        "...XXX...", "X.X.X.X.X", ".X..X..X.", "...X.X...",
    ),
)

private val SPRITES by lazy { FLAKE_ROWS.map { sprite(it, SHADOW) } }

// Size of one sprite pixel.
private const val PIXEL_DP = 1.5f
// Side of the square area that gets one flake.
private const val CELL_DP = 90f

private val SNOW = Color(0xF2FFFFFF)
private val ICE = Color(0xFFD8ECFF) // ice-blue centre
private val SHADOW = Color(0x9C7894BE)
private const val TICKS_PER_S = 15f
private const val LOOP_S = 10f * 60f
private const val MIN_FLAKES = 20
private const val MAX_FLAKES = 140

// One resting flake: where it starts (x0, y0), how fast it falls, its sway, and its kind.
private val FLAKES = run {
    var state = 625341585L
    fun rand(): Float {
        // Fixed seed, so the flake layout is identical on every run. Long overflow wraps, as this
        // generator expects.
        state = state * 6364136223846793005L + 1442695040888963407L
        // The top 24 bits scaled to [0, 1).
        return ((state ushr 33) and 0xFFFFFF).toFloat() / 0x1000000.toFloat()
    }
    List(MAX_FLAKES) {
        val r = rand()
        // About 50% small, 32% medium and 18% large.
        val kind = when { r < 0.5f -> 0; r < 0.82f -> 1; else -> 2 }   // mostly small
        Flake(
            x0 = rand(), y0 = rand(),
            speed = 14f + kind * 8f + rand() * 12f,   // dp/s, bigger flakes fall faster
            period = 4f + rand() * 10f, sway = 3f + rand() * 4f,    // 4..14s there and back
            phase = rand(), kind = kind,
        )
    }
}

private data class Flake(
    val x0: Float,
    val y0: Float,
    val speed: Float,
    val period: Float,
    val sway: Float,
    val phase: Float,
    val kind: Int
)

private const val PI = 3.14159265358979323846
