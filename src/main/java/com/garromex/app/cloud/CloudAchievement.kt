package com.garromex.app.cloud

/** One achievement and whether, and when, it was unlocked. */
data class CloudAchievement(
    val id: Int,
    val title: String,
    val description: String,
    val points: Int,
    val unlockedBits: Int,
    val unlockedAt: Long,
    /** The badge, or null when none is known. */
    val badge: String?,
) {
    /**
     * Any nonzero bit counts as unlocked; unlockedAt is not consulted.
     */
    val unlocked: Boolean get() = unlockedBits != 0
}
