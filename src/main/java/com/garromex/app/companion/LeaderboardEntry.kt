package com.garromex.app.companion

/** One row of a leaderboard page; [score] is the text the site sent, [isMe] the signed-in user's row. */
data class LeaderboardEntry(
    val rank: Int,
    val user: String,
    val score: String,
    val isMe: Boolean,
)
