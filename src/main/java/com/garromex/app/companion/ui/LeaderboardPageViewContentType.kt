/*
 * Gives a content type for each entry index by reading items[i], then returning null.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.LeaderboardEntry

class LeaderboardPageViewContentType(
    private val items: List<LeaderboardEntry>,
) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
