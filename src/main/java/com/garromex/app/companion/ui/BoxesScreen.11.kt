package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import com.garromex.app.companion.data.BoxView
import com.garromex.app.companion.ui.theme.gbaFocusRing
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

private val CURSOR_FILL = Color.Transparent
private val CURSOR_FRAME = Color.Transparent

/**
 * Lays the box's mons out in a grid inside the wallpaper, one focusable cell per
 * occupied slot, with each icon scaled in whole steps to fit its cell.
 */
@Composable
private fun WallpaperGrid(
    margin: Float,
    unitPx: Float,
    view: BoxView,
    groupKey: Int,
    cursor: Int,
    state: BoxesUiState,
    unitDp: Dp,
    density: Density,
    metrics: GbaTextMetrics,
    scope: BoxWithConstraintsScope,
) {
    // The grid is inset by the margin plus two units on every side, so this one inset is
    // subtracted twice from each dimension below.
    val gridLeft = margin + 2 * unitPx
    val gridRight = scope.constraints.maxWidth - 2 * gridLeft
    val boxGrid = scope.constraints.maxHeight - 2 * gridLeft
    val cols = boxColumns(view.mons.size)
    // Ceiling division, so a partly filled last row still gets a row: 30 mons in 6 columns give 5
    // rows, 31 give 6.
    val rows = (view.mons.size + cols - 1) / cols
    val cellW = gridRight / cols
    val cellH = boxGrid / rows
    // Icons scale in whole multiples of 32px. For a 100px cell, a wallpaper gives floor(100/24) =
    // 4, so 128px, and no wallpaper gives floor(100/32) = 3, so 96px. The result is never below
    // 32px.
    val spritePx = floor(min(cellW, cellH) / if (view.wallpaper >= 0) 24f else 32f).coerceAtLeast(1f) * 32f

        // Opening uses an index into this non-null list, not the slot index, because empty slots
        // are left out here.
        val present = view.mons.filterNotNull()
        // Positions come from the slot index before empty slots are skipped, so each mon keeps its
        // place in the grid.
        for ((i, slot) in view.mons.withIndex()) {
            val cx = gridLeft + (i % cols) * cellW
            val cy = gridLeft + (i / cols) * cellH
            if (slot == null) continue
            // Keying by group and slot keeps each cell's interaction source and focus state tied
            // to that slot. A new groupKey starts them fresh.
            key(groupKey, i) {
                val source = remember { MutableInteractionSource() }
                val focused by source.collectIsFocusedAsState()
                val onCursor = i == cursor
                Box(
                    Modifier
                        .offset { IntOffset(cx.roundToInt(), cy.roundToInt()) }
                        .size(with(density) { cellW.toDp() }, with(density) { cellH.toDp() })
                        // every cell is a focus target; focusing one moves the look there
                        .onFocusChanged { if (it.isFocused) state.looked = i }
                        .gbaFocusRing(
                            focused, PixelRoundedShape(3 * unitDp)
                        )
                        .semantics { contentDescription = slot.shownName }
                        .soundClickable(
                            source,
                            null,
                            activate = {
                                // Tapping the mon that already holds the cursor opens
                                // it; any other tap moves the look there.
                                if (onCursor) state.open = present.indexOf(slot)
                                else state.looked = i
                            }
                        )
                        .focusStart(onCursor),
                    contentAlignment = Alignment.Center
                ) {
                    if (onCursor) Canvas(Modifier.fillMaxSize().padding(unitDp * 2)) {
                        val rnd = 3 * unitPx
                        drawPixelRoundRect(CURSOR_FILL, Offset.Zero, size, rnd, unitPx)
                        drawPixelRoundFrame(CURSOR_FRAME, Offset.Zero, size, rnd, unitPx, unitPx)
                    } else if (slot.shiny && !slot.isEgg)
                        Canvas(Modifier.fillMaxSize().padding(unitDp * 2)) {
                            val rnd = 3 * unitPx
                            drawPixelRoundRect(shinyPale, Offset.Zero, size, rnd, unitPx)
                            drawPixelRoundFrame(shinyGold, Offset.Zero, size, rnd, unitPx, unitPx)
                        }
                    // a shiny under the cursor still gets its gold frame on top
                    if (onCursor && slot.shiny && !slot.isEgg)
                        // Drawn after the cursor canvas, so the gold frame sits above the cursor.
                        Canvas(Modifier.fillMaxSize().padding(unitDp * 2)) {
                            drawPixelRoundFrame(shinyGold, Offset.Zero, size, 3 * unitPx, unitPx, unitPx)
                        }
                    val iconSize = with(density) { spritePx.toDp() }
                    // requiredSize makes the icon keep its scaled size even when that exceeds the
                    // cell.
                    MonIcon(slot, iconSize, Modifier.requiredSize(iconSize), false)
                    if (slot.shiny && !slot.isEgg) ShinySparkle(
                        metrics,
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(end = unitDp * 2, top = unitDp * 2)
                    )
                }
            }
        }
}
