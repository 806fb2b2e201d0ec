package com.garromex.app.companion.ui

import com.garromex.app.companion.data.Mission

/** Maps a lazy-list index to the key of the mission at that index. */
class MissionsScreenItemKey(private val key: (Mission) -> Any, private val items: List<Mission>) : (Int) -> Any {
    /**
     * index must lie within items. The key function decides which item is the same across updates.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
