/*
 * Holds captured pointer ids plus preallocated coordinate arrays: sixteen x/y slots and one single
 * pair.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.input.pointer.PointerId

internal class TouchControlsPointerState {
    val capturedIds = HashSet<PointerId>()
    val xs = FloatArray(16)
    val ys = FloatArray(16)
    val singleX = FloatArray(1)
    val singleY = FloatArray(1)
}
