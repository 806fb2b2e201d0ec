package com.garromex.app.companion

/**
 * An open leaderboard: the first ranks in [top], the rows around the signed-in user in [near],
 * [total] entries in all, or the [error] that kept them from loading.
 */
data class LeaderboardPage(
    val board: Leaderboard,
    val top: List<LeaderboardEntry>,
    val near: List<LeaderboardEntry>,
    val total: Int,
    val error: String?,
)
