package com.garromex.app.companion.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntRect
import kotlin.math.floor

/** Turns a tap on the region map into tile coordinates and passes them to the callback. The
 *  callback is read through [State] so the gesture loop always calls the current one. */
internal suspend fun PointerInputScope.regionMapTap(
    sound: () -> Unit,
    crop: IntRect,
    sx: Float,
    originX: Int,
    tile: Int,
    sy: Float,
    originY: Int,
    tap: State<(Int, Int) -> Unit>
) =
    detectTapGestures { offset ->
        sound()
        // floor, not toInt, so taps left of or above the origin give -1. With offset.x 30, sx 2,
        // originX 20, tile 8: (15-20)/8 = -0.625 gives -1, where toInt would give 0.
        tap.value(
            floor((crop.left + offset.x / sx - originX) / tile).toInt(),
            floor((crop.top + offset.y / sy - originY) / tile).toInt())
    }
