/*
 * Clears ranAway only after the turn has passed to the other side and then come back, using
 * ranWaited to remember the wait.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState

internal suspend fun updateRanState(
    battle: Boolean,
    isMyTurn: Boolean,
    ranAway: MutableState<Boolean>,
    ranWaited: MutableState<Boolean>,
) {
    if (battle && ranAway.value) {
        // Example: a call with isMyTurn false sets ranWaited, and a later call with it true clears
        // both; outside battle both reset at once.
        if (!isMyTurn) {
            ranWaited.value = true
        } else if (ranWaited.value) {
            ranAway.value = false
            ranWaited.value = false
        }
    } else {
        ranAway.value = false
        ranWaited.value = false
    }
}
