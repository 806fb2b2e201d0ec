package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import com.garromex.app.companion.LeaderboardEntry

/** Adds a leaderboard row for each entry of [items]; the row's flag is set
 *  for every index before the last of [near]. */
internal fun LazyListScope.leaderboardRows(
    items: List<LeaderboardEntry>,
    metrics: GbaTextMetrics,
    near: List<LeaderboardEntry>,
) {
    // Index runs over items but the bound comes from near; an empty near flags no row.
    itemsIndexed(items) { index, entry ->
        EntryRow(entry, metrics, index < near.lastIndex)
    }
}
