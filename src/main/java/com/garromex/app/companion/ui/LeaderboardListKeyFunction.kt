/*
 * Builds a lazy list key function by passing each index and its leaderboard to the given key
 * lambda.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.Leaderboard

private class LeaderboardListKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<Leaderboard>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
