/*
 * Binds one leaderboard to a no-argument action that calls onOpen with that leaderboard's id.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.Leaderboard

private class LeaderboardOpenAction(
    private val onOpen: (Int) -> Unit,
    private val leaderboard: Leaderboard,
) : () -> Unit {
    override fun invoke() = onOpen(leaderboard.id)
}
