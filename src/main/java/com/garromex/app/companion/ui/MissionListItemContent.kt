/*
 * Wraps one mission list entry as a function object that the lazy list calls with its item scope.
 * Each call forwards the captured label, both text metrics, the index, the mission and the shared
 * open-mission holder to missionListItem.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.garromex.app.companion.data.Mission

class MissionListItemContent(private val label: String, private val metrics: GbaTextMetrics, private val small: GbaTextMetrics, private val index: Int, private val mission: Mission, private val openDelegate: MutableState<Int?>) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: androidx.compose.foundation.lazy.LazyItemScope, composer: androidx.compose.runtime.Composer, changed: Int) {
        missionListItem(label, metrics, small, index, mission, openDelegate, item, composer, changed)
    }
}
