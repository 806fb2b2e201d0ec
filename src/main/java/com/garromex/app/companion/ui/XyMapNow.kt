package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The map's state held as shared snapshot state. */
object XyMapNow {
    /**
     * Starts null, and places starts empty, so taps pick nothing until they are set.
     */
    var spot: XyMapSpot? by mutableStateOf(null)

    var places: List<XyMapPlace> by mutableStateOf(emptyList())
}
