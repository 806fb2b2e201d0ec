/*
 * Gives every leaderboard row in a lazy list the same null content type.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.Leaderboard

private class LeaderboardListContentTypeFunction(private val items: List<Leaderboard>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The item is read only for its bounds check, so an out-of-range index still throws.
        items[i]
        return null
    }
}
