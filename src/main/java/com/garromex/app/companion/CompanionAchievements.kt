package com.garromex.app.companion

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The companion menu's achievements entry: the overlay screen's
 * content in [state], achievement pop-ups in [popups], and [retry] to
 * reload. The leaderboard members default to having no page at all.
 */
interface CompanionAchievements {
    val state: StateFlow<AchievementsState?>
    val popups: Flow<AchievementPopup>

    fun retry()

    /** Opens the leaderboard with the given id; does nothing by default. */
    fun openLeaderboard(id: Int) {}

    /** Closes the open leaderboard; does nothing by default. */
    fun closeLeaderboard() {}

    /**
     * By default the page is always null.
     */
    val leaderboardPage: StateFlow<LeaderboardPage?>
        get() = NO_PAGE

    companion object {
        /**
         * This one null-valued flow is shared by every implementation that keeps the default. It
         * is typed as StateFlow, so callers cannot set a page through it.
         */
        val NO_PAGE: StateFlow<LeaderboardPage?> = MutableStateFlow(null)
    }
}
