package com.garromex.app.companion.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState

/**
 * Scrolls the strip so the open pill, with `gap` of room on either side, lies inside the viewport.
 * If the pill starts left of the visible range it is pinned to the left edge; if it ends past the
 * right edge it is pinned to the right edge.
 *
 * Does nothing while no pill is open, or while `viewport` is still 0 because the strip has not
 * been measured yet.
 */
internal suspend fun scrollOpenPillIntoView(
    range: IntRange?,
    gap: Int,
    scroll: ScrollState,
    viewport: MutableIntState,
) {
    range ?: return
    if (viewport.intValue == 0) return
    val target = when {
        // Checked first, so a pill wider than the viewport is aligned by its left edge.
        range.first - gap < scroll.value -> range.first - gap
        // For example, last 900, gap 16 and viewport 400 give target 516.
        range.last + gap > scroll.value + viewport.intValue -> range.last + gap - viewport.intValue
        else -> return
    }
    // Clamped because the gap can reach past either end.
    scroll.scrollTo(target.coerceIn(0, scroll.maxValue))
}
