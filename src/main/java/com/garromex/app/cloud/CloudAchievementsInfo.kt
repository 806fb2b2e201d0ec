package com.garromex.app.cloud

/** One stored achievement snapshot: the game, its counts, and which device
 *  sent it when. */
data class CloudAchievementsInfo(
    val gameKey: String,
    val gameId: Int,
    val counts: RaCounts,
    val deviceName: String,
    val updatedAt: Long,
)
