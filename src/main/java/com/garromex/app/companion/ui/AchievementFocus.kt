package com.garromex.app.companion.ui

import kotlin.time.TimeSource

/**
 * A focus on one achievement, stamped with the monotonic time it was created.
 */
class AchievementFocus(val id: Int, val unlocked: Boolean) {
    /**
     * Marked at construction, so elapsed time counts from creation, unaffected by wall-clock
     * changes.
     */
    val at = TimeSource.Monotonic.markNow()
}
