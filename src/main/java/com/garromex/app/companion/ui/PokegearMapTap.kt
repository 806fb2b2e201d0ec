/*
 * Handles taps on the pokegear map: each tap plays the sound, stores the current view middle as
 * the pan, walks toward the tapped map point, then rests.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerInputScope

/** Tap to walk: pins the view where it is, moves toward the tapped map point, then rests. */
internal suspend fun PointerInputScope.pokegearMapTap(
    sound: () -> Unit,
    scale: Float,
    viewW: Float,
    viewH: Float,
    mapW: Float,
    mapH: Float,
    panned: MutableState<Offset>,
    pos: MutableState<Offset>,
    tile: Int,
    bitmap: ImageBitmap?,
    named: Array<Pair<Int, Int>>?,
    report: State<(Int, Int) -> Unit>
) =
    detectTapGestures { offset ->
        sound()
        pokegearSetPanned(panned, pokegearViewMiddle(viewW, scale, viewH, mapW, mapH, panned, pos))
        // Offset over scale turns screen pixels into map units: a tap at x 64 with scale 2 lands
        // 32 units right of the camera.
        pokegearMoveTo(
            mapW, mapH, pos, tile, bitmap, named, report,
            pokegearCamera(viewW, scale, viewH, mapW, mapH, panned, pos) + offset / scale)
        pokegearRest(pos, tile, bitmap, named, report)
    }
