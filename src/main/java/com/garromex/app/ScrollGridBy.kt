package com.garromex.app

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.grid.LazyGridState

/** Animated scroll of the grid by [value] pixels. */
internal suspend fun scrollGridBy(state: LazyGridState, value: Float) {
    // Positive values scroll toward later items, negative back. Suspends until the animation
    // finishes.
    state.animateScrollBy(value)
}
