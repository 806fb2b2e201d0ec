package com.garromex.app.companion

/** A running leaderboard attempt shown over the game: its id and the current score text. */
data class LeaderboardTracker(val id: Int, val value: String)
