package com.garromex.app.companion.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

/**
 * Scrolls [scroll] so the step at [shown], [stepPx] wide, sits centred in a
 * view [viewPx] wide.
 */
internal suspend fun scrollToShown(
    scroll: ScrollState,
    stepPx: Int,
    viewPx: Int,
    shown: MutableState<Int>,
) {
    // Step 3 of 40px in a 200px view: 120 - 80 = 40; negatives clamp to 0.
    val target = (stepPx * shown.value - (viewPx - stepPx) / 2)
        .coerceAtLeast(0)
    scroll.animateScrollTo(target)
}
