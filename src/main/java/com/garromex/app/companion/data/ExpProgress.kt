/*
 * Gives experience left to the next level, floored at zero, and a 0 to 1 fill fraction that is
 * full when the level span is empty.
 */
package com.garromex.app.companion.data

data class ExpProgress(val total: Long, val levelStart: Long, val nextLevel: Long) {
    val toNext: Long get() = (nextLevel - total).coerceAtLeast(0)
    val fraction: Float
        get() = if (nextLevel > levelStart)
            ((total - levelStart).toFloat() / (nextLevel - levelStart)).coerceIn(0f, 1f) else 1f
}
