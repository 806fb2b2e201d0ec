/*
 * Toggles a shared holder between this mission's index and null, so clicking the open mission
 * closes it and clicking another opens that one.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import com.garromex.app.companion.data.Mission

internal class MissionOpenToggle(private val mission: Mission, private val openDelegate: MutableState<Int?>) : Function0<Unit> {
    override fun invoke() {
        openDelegate.value = if (openDelegate.value == mission.index) {
            null
        } else {
            mission.index
        }
    }
}
