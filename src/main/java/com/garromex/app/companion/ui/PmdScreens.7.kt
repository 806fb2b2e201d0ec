package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.style.TextAlign
import com.garromex.app.companion.data.PmdState
import com.garromex.app.companion.i18n.tr

/**
 * 60 frames make one second, and hours are not wrapped. For example, 216000 frames gives 3600
 * seconds, shown as "1:00:00".
 */
private fun playTime(frames: Long): String {
    val seconds = frames / 60
    return "${seconds / 3600}:${(seconds / 60 % 60).pad2()}:${(seconds % 60).pad2()}"
}

private fun Long.pad2() = toString().padStart(2, '0')

/** Explored floor map: the seen tiles of the 56x32 grid, cropped to their bounds
 *  with a two-tile margin, plus the stairs and the team. */
@Composable
private fun PmdFloorMap(state: PmdState, modifier: Modifier) {
    val bitmap = state.map ?: return
    val width = 56; val height = 32
    val bounds = remember(bitmap) { var minX = width; var minY = height; var maxX = -1; var maxY = -1
        for (y in 0 until height) for (x in 0 until width) if (bitmap[y * width + x].toInt() != 0) { minX = minOf(minX, x); maxX = maxOf(maxX, x); minY = minOf(minY, y); maxY = maxOf(maxY, y) }
        // Null when no tile is seen. Otherwise the margin is clamped to the grid: seen x 1..10
        // becomes columns 0..12.
        if (maxX < 0) null else intArrayOf((minX - 2).coerceAtLeast(0), (minY - 2).coerceAtLeast(0), (maxX + 2).coerceAtMost(width - 1), (maxY + 2).coerceAtMost(height - 1)) }
    val metrics = rememberGbaTextMetrics(1f)
    if (bounds == null) {
        Box(modifier, contentAlignment = Alignment.Center) { GbaText(tr("Walk the floor to fill in its map."), PmdColors.TEXT, PmdColors.SHADOW, metrics, textAlign = TextAlign.Center) }; return
    }
    Canvas(modifier) {
        val columns = (bounds[2] - bounds[0] + 1).toFloat(); val rows = (bounds[3] - bounds[1] + 1).toFloat()
        // Cells are whole pixels and at least 1, so tiles line up without seams. On a very small
        // canvas the grid can overflow.
        val cell = minOf(size.width / columns, size.height / rows).toInt().toFloat().coerceAtLeast(1f)
        val left = (size.width - columns * cell).let { (it / 2f).toInt().toFloat() }; val top = (size.height - rows * cell).let { (it / 2f).toInt().toFloat() }
        // Each seen tile is filled; tiles of value 1 or 2 also get an edge strip
        // on every side whose neighbour is unseen or off the grid.
        val border = (cell / 6f).coerceAtLeast(1f)
        fun at(x: Int, y: Int) = Offset(left + (x - bounds[0]) * cell, top + (y - bounds[1]) * cell)
        // Off-grid neighbours count as unseen, so tiles at the grid edge get strips there.
        fun seen(x: Int, y: Int) = x in 0 until width && y in 0 until height && bitmap[y * width + x].toInt() != 0
        for (y in bounds[1]..bounds[3]) for (x in bounds[0]..bounds[2]) {
            val value = bitmap[y * width + x].toInt()
            val color = when (value) { 1 -> PmdColors.MAP_FLOOR; 2 -> PmdColors.MAP_LIQUID; 3 -> PmdColors.MAP_REVEALED; else -> continue }
            val origin = at(x, y); drawRect(color, origin, Size(cell, cell))
            // Revealed-only tiles (value 3) are drawn without edge strips.
            if (value != 3) {
                if (!seen(x, y - 1)) drawRect(PmdColors.MAP_FLOOR_EDGE, origin, Size(cell, border))
                if (!seen(x, y + 1)) drawRect(PmdColors.MAP_FLOOR_EDGE, Offset(origin.x, origin.y + cell - border), Size(cell, border))
                if (!seen(x - 1, y)) drawRect(PmdColors.MAP_FLOOR_EDGE, origin, Size(border, cell))
                if (!seen(x + 1, y)) drawRect(PmdColors.MAP_FLOOR_EDGE, Offset(origin.x + cell - border, origin.y), Size(border, cell))
            }
        }
        // Stairs icon: three bars of rising height, drawn only on a seen tile.
        state.stairs?.let { (sx, sy) -> if (sx in 0 until width && sy in 0 until height && bitmap[sy * width + sx].toInt() != 0) {
            val origin = at(sx, sy); val barWidth = cell / 4f
            // Every bar ends at 3.5 bar widths below the tile top: y = 2.5 - step and height =
            // step + 1. The bars span 0.5 to 3.5 bar widths across.
            repeat(3) { step -> drawRect(PmdColors.MAP_STAIRS, Offset(origin.x + barWidth * (.5f + step), origin.y + barWidth * (2.5f - step)), Size(barWidth, barWidth * (step + 1))) }
        } }
        // Sorting by a Boolean puts false first, so the leader is drawn last and sits on top of a
        // partner on the same tile.
        state.team.sortedBy { it == state.leader }.forEach { (x, y) ->
            if (x !in bounds[0]..bounds[2] || y !in bounds[1]..bounds[3]) return@forEach
            val origin = at(x, y); val color = if (x to y == state.leader) PmdColors.MAP_LEADER else PmdColors.MAP_PARTNER
            // The shadow sits 0.05 cell right and below the marker, and is 0.1 cell larger.
            drawRect(PmdColors.SHADOW, Offset(origin.x + cell * .2f, origin.y + cell * .2f), Size(cell * .7f, cell * .7f)); drawRect(color, Offset(origin.x + cell * .15f, origin.y + cell * .15f), Size(cell * .6f, cell * .6f))
        }
    }
}
