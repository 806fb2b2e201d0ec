/*
 * Copies the snapshot's battle input state into inputState. When a battle reports state 1 and
 * waitsForPlayer accepts the previous state, it first raises tapsHeld for half a second.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import com.garromex.app.companion.data.SnapshotView
import kotlinx.coroutines.delay

internal suspend fun pollBattleInput(
    snapshot: SnapshotView,
    battle: Boolean,
    waitsForPlayer: (Int) -> Boolean,
    inputState: MutableState<Int>,
    tapsHeld: MutableState<Boolean>,
) {
    val observedInputState = snapshot.battleInputState
    if (!battle || observedInputState != 1 || !waitsForPlayer(inputState.value)) {
        inputState.value = observedInputState
        return
    }
    // Hold taps briefly when the game starts waiting for the player.
    tapsHeld.value = true
    // finally clears tapsHeld even if the delay is cancelled; inputState then keeps its old value,
    // so the next call can trigger the hold again.
    try {
        delay(500L)
    } finally {
        tapsHeld.value = false
    }
    inputState.value = observedInputState
}
