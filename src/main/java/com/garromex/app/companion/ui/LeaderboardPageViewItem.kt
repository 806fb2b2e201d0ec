/*
 * Renders the entry at a list index with EntryRow. The third argument is true only when the index
 * falls before the last index of top rather than of items.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.garromex.app.companion.LeaderboardEntry

class LeaderboardPageViewItem(
    private val items: List<LeaderboardEntry>,
    private val m: GbaTextMetrics,
    private val top: List<LeaderboardEntry>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // With five entries in top, indices 0 to 3 pass true and index 4 passes false.
        EntryRow(item, m, i < top.lastIndex)
    }
}
