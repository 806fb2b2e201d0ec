package com.garromex.app.companion.ui

import kotlin.math.PI
import kotlin.math.atan2

// Each point's angle as a fraction of a turn (0..1), measured clockwise from
// straight up with y pointing down.
class RingPlaces(val rx: Float, val ry: Float, val x: FloatArray, val y: FloatArray) {
    val turns = FloatArray(x.size) { i ->
        var t = (atan2(x[i], -y[i]) / (2 * PI)).toFloat()
        // atan2 yields -0.5..0.5 turns; wrapping negatives makes (-1, 0) read 0.75 instead of
        // -0.25.
        if (t < 0f) t += 1
        t
    }
}
