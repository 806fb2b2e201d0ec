package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import com.garromex.app.companion.data.SnapshotView
import kotlinx.coroutines.delay

/**
 * Records the battle input state. When it turns to 1 in battle while the
 * previous state was waiting for the player, taps are held for 500 ms first.
 */
suspend fun pollBattleInput(
    snapshot: SnapshotView,
    battle: Boolean,
    waitsForPlayer: (Int) -> Boolean,
    inputState: MutableState<Int>,
    tapsHeld: MutableState<Boolean>,
) {
    val state = snapshot.battleInputState
    when {
        // Outside battle, on any state other than 1, or when the previous state was not waiting
        // for the player, the new state is stored at once.
        !battle ||
            state != 1 ||
            !waitsForPlayer(inputState.value) -> {
            inputState.value = state
        }

        else -> {
            // Taps are held for 500 ms before the state is stored. The finally block releases them
            // even if the coroutine is cancelled mid-delay, in which case the state is not stored.
            tapsHeld.value = true
            try {
                delay(500)
            } finally {
                tapsHeld.value = false
            }
            inputState.value = state
        }
    }
}
