/*
 * Turns a list index into a key by passing the index and the entry at that index to key.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.LeaderboardEntry

class LeaderboardPageViewKey2(
    private val key: (Int, LeaderboardEntry) -> Any,
    private val items: List<LeaderboardEntry>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
