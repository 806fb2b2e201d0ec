package com.garromex.app.companion.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

/** Map a tap to the named place under it; the smallest overlapping place wins, a miss clears the pick. */
suspend fun PointerInputScope.detectPlaceTaps(
    border: Float,
    k: Float,
    places: List<XyMapPlace>,
    picked: MutableState<XyMapPlace?>,
) {
    // Undo the border and the k scale to get map coordinates: with border 8 and k 2, a tap at x
    // 108 lands on map x 50.
    detectTapGestures { touch ->
        val p = Offset((touch.x - border) / k, (touch.y - border) / k)
        // On equal areas, the place listed first in places wins.
        val hit = places.filter { place ->
            // Hit box is half the size each side plus a small slop, floored to 10 for places too small to hit exactly.
            abs(p.x - place.x) <= maxOf(place.w, 10f) / 2 + 3 &&
                abs(p.y - place.y) <= maxOf(place.h, 10f) / 2 + 3
        }
        // Smallest hit box wins.
        picked.value = hit.minByOrNull { it.w * it.h }
    }
}
