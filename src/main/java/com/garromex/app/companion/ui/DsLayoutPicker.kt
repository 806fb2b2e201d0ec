package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.DsBox
import com.garromex.app.companion.DsLayout
import com.garromex.app.companion.DsLayouts
import com.garromex.app.companion.i18n.tk

/** The fixed cell box the picker's DS miniature is drawn into. */
private const val MINI_W = 56
private const val MINI_H = 32

// Mini palette for the game scene and the touch-menu chrome.
private val BEZEL = Color(0xFF2A2A33u)     // the case bezel edge
private val BACKDROP = Color(0xFF8ADBDBu)  // the area around the panes
private val GRASS = Color(0xFF60B850u)
private val PATH = Color(0xFFD8C890u)
private val WALL = Color(0xFFE8E0D0u)
private val ROOF = Color(0xFFD05038u)
private val TREE = Color(0xFF2E7A38u)
private val PLAYER = Color(0xFF202838u)
private val MENU_FRAME = Color(0xFF1E6E3Au)   // the touch-menu frame
private val MENU_FILL = Color(0xFFD8F0DCu)    // the touch-menu body
private val BUTTON_A = Color(0xFF3CB060u)     // the mock face-button pair
private val BUTTON_B = Color(0xFF58A8E0u)

/**
 * The DS-layout picker overlay. Each row carries a [DsLayoutMiniature] of that
 * arrangement next to its label and subtitle; the current layout is marked.
 * The CANCEL row dismisses.
 */
@Composable
fun DsLayoutPicker(
    current: DsLayout,
    m: GbaTextMetrics,
    onPick: (DsLayout) -> Unit,
    onDismiss: () -> Unit,
) = OptionOverlay(onDismiss, Modifier.widthIn(max = 560.dp)) {
    // Index of the row last hovered; -1 until any row is hovered.
    var hovered by remember { mutableStateOf(-1) }
    // Row height pinned in GBA cells: the text over the subtitle line plus the
    // miniature block, but never below 42 cells.
    val rowHeight = maxOf(m.u * 42, m.lineHeight + subtitleMetrics(m).lineHeight + m.u * 12)
    Column {
        OptionTitleWindow(tk("DS LAYOUT"), m, onBack = onDismiss)
        Spacer(Modifier.height(m.u * 4))
        OptionListWindow(m, Modifier.fillMaxWidth()) {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                DsLayout.entries.forEachIndexed { i, layout ->
                    val selected = layout == current
                    OptionLine(
                        layout.label,
                        null,
                        selected && (hovered < 0 || hovered == i),
                        m,
                        rowHeight = rowHeight,
                        subtitle = layout.subtitle,
                        onFocus = { hovered = i },
                        leading = { DsLayoutMiniature(layout, Modifier.size(m.u * MINI_W, m.u * MINI_H)) },
                        showCursor = selected,
                        onClick = { onPick(layout) },
                    )
                }
                OptionLine(
                    tk("CANCEL"),
                    null,
                    false,
                    m,
                    onFocus = { hovered = DsLayout.entries.size },
                    onClick = onDismiss,
                )
            }
        }
    }
}

/**
 * Renders one [DsLayout] into a fixed [MINI_W]×[MINI_H] cell box: the bezel
 * frame, then the panes composed for that arrangement. The cell size is inferred
 * from the canvas width (each logical cell = width/MINI_W px). The pane geometry
 * comes from [DsLayouts.arrange].
 */
@Composable
fun DsLayoutMiniature(layout: DsLayout, modifier: Modifier = Modifier) {
    // One logical cell = width/MINI_W. Draw in cell units.
    Canvas(modifier) {
        // The cell can be fractional; the height is assumed to stay in the MINI_W:MINI_H
        // proportion.
        val cell = size.width / MINI_W
        fun rect(x: Int, y: Int, w: Int, h: Int, c: Color) {
            // Narrow panes can make the inset sizes below zero or zero; those rectangles are
            // skipped rather than drawn.
            if (w <= 0 || h <= 0) return
            drawRect(c, Offset(x * cell, y * cell), Size(w * cell, h * cell))
        }
        // Case bezel across the whole cell box.
        rect(0, 0, MINI_W, MINI_H, BEZEL)
        // The backdrop inside the 1-px bezel band.
        rect(1, 1, MINI_W - 2, MINI_H - 2, BACKDROP)

        fun DsBox.shifted() = DsBox(left + 1, top + 1, right + 1, bottom + 1) // offset past the 1-px bezel
        // The arrangement is computed for the 54×30 interior (MINI_W and MINI_H minus the two
        // bezel cells); every pane is shifted by one cell before drawing.
        val arr = DsLayouts.arrange(layout, 54, 30, true)
        fun drawTouch(b: DsBox) {
            if (layout == DsLayout.PICTURE_IN_PICTURE) {
                // In picture-in-picture, the touch pane sits over the game, so a one-cell white
                // outline sets it apart.
                rect(b.left - 1, b.top - 1, b.width + 2, b.height + 2, Color.White)
            }
            rect(b.left, b.top, b.width, b.height, MENU_FRAME)
            rect(b.left + 1, b.top + 1, b.width - 2, b.height - 2, MENU_FILL)
            // Example: a 20×12 touch box gets 3 rows with bw = (20-5)/2 = 7 and bh = (12-2-4)/3 =
            // 2. That is a 2-cell inset, then buttons with 1-cell gaps.
            val btnRows = if (b.height >= 9) 3 else 1
            val bw = (b.width - 5) / 2
            val bh = (b.height - 2 - (btnRows + 1)) / btnRows
            // The buttons are left out entirely when the box is too small to hold a 1×1 button.
            if (bw >= 1 && bh >= 1) for (r in 0 until btnRows) for (c in 0 until 2)
                // A button's color alternates by row plus column, giving a checkerboard.
                rect(b.left + 2 + (bw + 1) * c, b.top + 2 + (bh + 1) * r, bw, bh, if ((r + c) % 2 == 0) BUTTON_A else BUTTON_B)
        }
        fun drawGame(b: DsBox) {
            rect(b.left, b.top, b.width, b.height, GRASS)
            // Example: a pane 30 cells high puts the path 18 cells down, 5 cells tall.
            val gy = b.top + (b.height * 5) / 8
            rect(b.left, gy, b.width, maxOf(1, b.height / 6), PATH)
            // The minimums keep the house at least 3×3 cells in small panes.
            val hw = maxOf(3, b.width / 4)
            val hh = maxOf(3, (b.height * 3) / 8)
            val hx = b.left + b.width / 6
            rect(hx, gy - hh, hw, hh, WALL)
            rect(hx, gy - hh, hw, maxOf(1, hh / 2), ROOF)
            rect(b.left + (b.width * 2) / 3, b.top + b.height / 5, maxOf(2, b.width / 6), maxOf(2, b.height / 5), TREE)
            rect(b.left + b.width / 2, gy - 1, 1, 2, PLAYER)
        }
        // The game is drawn first so that an overlapping touch pane paints over it. A null touch
        // pane draws only the game.
        drawGame(arr.top.shifted())
        arr.touch?.let { drawTouch(it.shifted()) }
        if (layout == DsLayout.ONE_SCREEN) {
            // Dim the panes, then show a white-framed touch pane on top.
            drawRect(Color.Black.copy(alpha = 0.45f), Offset(1 * cell, 1 * cell), Size(54f * cell, 30f * cell))
            rect(17, 7, 22, 17, Color.White)
            // These coordinates already include the bezel offset, so the box is not shifted. The
            // white frame above starts one cell up and left of it.
            drawTouch(DsBox(18, 8, 38, 23))
        }
    }
}
