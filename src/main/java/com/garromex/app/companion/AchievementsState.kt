package com.garromex.app.companion

/**
 * Achievements state: the user, game and lists as reported, plus the desired `*Paused` flags.
 */
data class AchievementsState(
    /** Username; null until known. */
    val user: String? = null,
    val offline: Boolean = false,
    val game: AchievementGame? = null,
    val achievements: List<Achievement> = emptyList(),
    val challenges: List<ChallengeIndicator> = emptyList(),
    val trackers: List<LeaderboardTracker> = emptyList(),
    val leaderboards: List<Leaderboard> = emptyList(),
    val cheatsPaused: Boolean = false,
    val shinyOddsPaused: Boolean = false,
    val expSharePaused: Boolean = false,
    val flightPaused: Boolean = false,
    val wildPinPaused: Boolean = false,
    val otherVersionPaused: Boolean = false,
    val levelUpPaused: Boolean = false,
)
