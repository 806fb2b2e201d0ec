package com.garromex.app.companion

/**
 * One achievement of the loaded game as the site lists it. [section] is the heading of the list
 * group it falls in (LOCKED, RECENTLY UNLOCKED ...), in upper case; [progress] is its
 * measured-progress text and [progressPercent] the same as a percent; [unlockedBits] tells which
 * modes unlocked it and [unlockedAt] when, in epoch seconds.
 */
data class Achievement(
    val id: Int,
    val title: String,
    val description: String,
    val points: Int,
    val unlocked: Boolean,
    val section: String,
    val badgeUrl: String?,
    val lockedBadgeUrl: String?,
    val progress: String,
    val progressPercent: Float,
    val rarity: Float,
    val unlockedBits: Int,
    val unlockedAt: Long,
)
