package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/**
 * Where on screen each piece the tour can point at sits, as reported by the pieces themselves;
 * the overlays draw from this one remembered value.
 */
class WizardTargets {
    /**
     * The map is replaced whole, never changed in place, so readers observe each new value.
     */
    var rects: Map<WizardFocus, Rect> by mutableStateOf(emptyMap())
        private set

    fun report(focus: WizardFocus, r: Rect) {
        // Equal rects are skipped, so reporting the same bounds on every layout pass leaves the
        // map as it is.
        if (rects[focus] != r) rects = rects + (focus to r)
    }
}
