package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

private val RIM = Color(0xFFFBFBFB)

private val CURSOR = Color(0xFFE83020)

/**
 * Lays out a 2x2 grid of four cells indexed 0..3 row by row; a sel outside that range highlights
 * no cell.
 */
@Composable
private fun Grid(look: DsLook, sel: Int, px: Float, pulse: Float, cell: @Composable (Int, Boolean) -> Unit) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy((3 * px).dp)) {
        for (r in 0 until 2) {
            Row(Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy((3 * px).dp)) {
                for (c in 0 until 2) {
                    // Row-major index: row 1, column 0 gives 2.
                    val i = r * 2 + c
                    val on = i == sel
                    Box(
                        Modifier.weight(1f).fillMaxHeight()
                            // The selected cell is drawn above its neighbours.
                            .zIndex(if (on) 1f else 0f)
                            .then(when (look) {
                                DsLook.PLATINUM -> Modifier.ptCursor(on, px, pulse)
                                DsLook.UNOVA    -> Modifier.unovaCursor(on, px, pulse)
                                DsLook.UNOVA2   -> Modifier.b2Cursor(on, px, pulse)
                                else -> Modifier.cursorCorners(on, px, pulse)
                            })
                    ) { cell(i, on) }
                }
            }
        }
    }
}

// Corner brackets around the selected cell.
private fun Modifier.cursorCorners(on: Boolean, px: Float, pulse: Float) = if (!on) this else drawWithContent {
    drawContent()
    // Units are scaled by px and then converted from dp to pixels.
    drawHgCursor(px.dp.toPx(), pulse, thick = 3, arm = 9)
}

// Draws four L-shaped corner brackets, each outlined with a rim, at the given
// thickness/length; insideOf >= 0 pulls the brackets inward by that many units,
// otherwise they sit outside the edges of the drawing area.
fun DrawScope.drawHgCursor(px: Float, pulse: Float, thick: Int = 4, arm: Int = 10, insideOf: Int = -1) {
    // A positive gap pushes each corner outward past the edge and a negative one pulls it inside;
    // e.g. pulse 0 gives 1 unit outside, while insideOf 2 with pulse 0 gives -3, so 3 units
    // inside.
    val gap = if (insideOf >= 0) (pulse - insideOf) * px - px else (1f + pulse) * px
    val th = thick * px
    val arm = arm * px

    val w = size.width; val h = size.height
    val corners = listOf(-1f to -1f, 1f to -1f, -1f to 1f, 1f to 1f)
    for ((sx, sy) in corners) {
        val cx = if (sx < 0) -gap else w + gap
        val cy = if (sy < 0) -gap else h + gap
        // Arm A: horizontal, extending away from the corner
        val a = Rect(if (sx < 0) cx else cx - arm, if (sy < 0) cy else cy - th,
                     if (sx < 0) cx + arm else cx, if (sy < 0) cy + th else cy)
        // Arm B: vertical, extending away from the corner
        val b = Rect(if (sx < 0) cx else cx - th, if (sy < 0) cy else cy - arm,
                     if (sx < 0) cx + th else cx, if (sy < 0) cy + arm else cy)
        for (arm in listOf(a, b)) {
            // The rim extends one unit beyond the arm on every side.
            val t = 1f * px
            drawRect(RIM, Offset(arm.left - t, arm.top - t), Size(arm.width + 2 * t, arm.height + 2 * t))
        }
        // The fills come after both rims so that neither arm's rim covers the other arm's fill
        // where they overlap at the corner.
        for (arm in listOf(a, b)) drawRect(CURSOR, arm.topLeft, arm.size)
    }
}
