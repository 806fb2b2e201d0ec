/*
 * Holds one event as a plain value: an integer type code from the companion constants, an id, an
 * optional title, description and badge URL, a non-null extra string and a points count.
 */
package com.garromex.app.achievements

data class RaEvent(
    val type: Int,
    val id: Int,
    val title: String?,
    val description: String?,
    val badgeUrl: String?,
    val extra: String,
    val points: Int,
) {
    /**
     * The codes skip 8 and 14, so code that handles type values should not assume a contiguous
     * range.
     */
    companion object {
        const val ACHIEVEMENT_TRIGGERED = 1
        const val LEADERBOARD_STARTED = 2
        const val LEADERBOARD_FAILED = 3
        const val LEADERBOARD_SUBMITTED = 4
        const val CHALLENGE_SHOW = 5
        const val CHALLENGE_HIDE = 6
        const val PROGRESS_SHOW = 7
        const val PROGRESS_UPDATE = 9
        const val TRACKER_SHOW = 10
        const val TRACKER_HIDE = 11
        const val TRACKER_UPDATE = 12
        const val SCOREBOARD = 13
        const val GAME_COMPLETED = 15
        const val SERVER_ERROR = 16
        const val DISCONNECTED = 17
        const val RECONNECTED = 18
    }
}
