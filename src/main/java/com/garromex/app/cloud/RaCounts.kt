/*
 * Carries the achievement and point totals that RaSnapshot computes from its items, with points
 * already capped at MAX_POINTS.
 */
package com.garromex.app.cloud

/** Achievement counters of a [RaSnapshot]. */
data class RaCounts(val total: Int, val unlocked: Int, val points: Int, val pointsUnlocked: Int) {
    /**
     * Keys match the property names; RaSnapshot.summaryFields merges this map into its own fields.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "total" to total, "unlocked" to unlocked,
        "points" to points, "pointsUnlocked" to pointsUnlocked,
    )
}
