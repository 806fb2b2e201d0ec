package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.garromex.app.companion.TouchButton

/**
 * Composition state of what touch currently holds: button bits, dpad bits and skin item
 * bits, written by [TouchPressTracker].
 */
internal class TouchPressed {
    var buttons by mutableIntStateOf(0)
    var dpad by mutableIntStateOf(0)
    /**
     * Long, so skin items up to index 63 each get a bit, as drawSkin reads them.
     */
    var skinItems by mutableStateOf(0L)
    /**
     * Bit i of buttons is the button with ordinal i, matching the bits TouchPressTracker builds.
     */
    fun has(b: TouchButton) = (buttons and (1 shl b.ordinal)) != 0
}
