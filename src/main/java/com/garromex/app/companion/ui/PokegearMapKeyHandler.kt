/*
 * Moves a map cursor one grid cell for each arrow-key press. It finds the cell under pos, adds the
 * step, and refuses moves that leave the bitmap's grid. On a move it sets pos to the new cell's
 * centre, clears panned and calls emit with the new cell. It returns true only when the cursor
 * moved, so other keys and blocked moves stay unhandled.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class PokegearMapKeyHandler(
    private val bitmap: ImageBitmap,
    private val tile: Int,
    private val pos: MutableState<Offset>,
    private val panned: MutableState<Offset?>,
    private val named: Array<Pair<Int, Int>>,
    private val report: State<(Int, Int) -> Unit>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events are ignored, so a single press moves the cursor only once.
        if (event.type != KeyEventType.KeyDown) return false
        val step = when (event.key) {
            Key.DirectionLeft -> -1 to 0
            Key.DirectionRight -> 1 to 0
            Key.DirectionUp -> 0 to -1
            Key.DirectionDown -> 0 to 1
            else -> return false
        }
        val cell = cellOf(tile, bitmap, pos.value)
        val nx = cell.first + step.first
        val ny = cell.second + step.second
        // The last valid cell is (size - 1) / tile, so a width of 240 with tile 8 allows columns
        // 0..29.
        if (nx !in 0..(bitmap.width - 1) / tile || ny !in 0..(bitmap.height - 1) / tile) return false
        pos.value = centreOf(tile, nx to ny)
        panned.value = null // keyboard moves drop any free pan offset and snap to the grid
        emit(named, report, nx, ny)
        return true
    }
}
