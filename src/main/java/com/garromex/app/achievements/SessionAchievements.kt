package com.garromex.app.achievements

import com.garromex.app.companion.AchievementPopup
import com.garromex.app.companion.AchievementsState
import com.garromex.app.companion.CompanionAchievements
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The companion's achievements entry on the app's RetroAchievements [session]: its state and
 * pop-ups as the session reports them, and [retry] signing in again with the stored token (the
 * session keeps the account in the app's settings).
 */
class SessionAchievements(private val session: RaSession) : CompanionAchievements {
    override val state: StateFlow<AchievementsState?> get() = session.state
    override val popups: Flow<AchievementPopup> get() = session.popups

    override fun retry() = session.retry()
}
