package com.garromex.app.companion.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** Drag to pan. Moving the finger moves the camera with it. */
internal suspend fun PointerInputScope.pokegearMapDrag(
    scale: Float,
    viewW: Float,
    viewH: Float,
    panned: MutableState<Offset>,
    mapW: Float,
    mapH: Float,
    pos: MutableState<Offset>
) {
    detectDragGestures { change, drag ->
        change.consume()
        // Subtracting moves the view opposite the finger, so the map follows it: a 30px drag at
        // scale 3 shifts the middle 10 map units.
        pokegearSetPanned(
            panned,
            pokegearViewMiddle(viewW, scale, viewH, mapW, mapH, panned, pos) - drag / scale)
        // Store the resulting view middle again after the move.
        pokegearSetPanned(panned, pokegearViewMiddle(viewW, scale, viewH, mapW, mapH, panned, pos))
    }
}
