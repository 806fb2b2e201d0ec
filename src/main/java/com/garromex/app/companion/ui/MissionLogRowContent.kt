/*
 * Packs a mission log, two text metrics and two nullable-int state holders into a function object
 * that a row calls with its RowScope. Each call passes all of them, with the composer and change
 * flags, to missionLogOutcomeSection.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.garromex.app.companion.data.MissionLog

class MissionLogRowContent(private val log: MissionLog, private val metrics: GbaTextMetrics, private val small: GbaTextMetrics, private val firstState: MutableState<Int?>, private val secondState: MutableState<Int?>) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(row: androidx.compose.foundation.layout.RowScope, composer: androidx.compose.runtime.Composer, changed: Int) {
        missionLogOutcomeSection(log, metrics, small, firstState, secondState, row, composer, changed)
    }
}
