package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState

/**
 * Clears the ran-away flag once the player's turn comes around again after
 * another turn, or as soon as the battle is over.
 */
suspend fun resetRanAway(
    battle: Boolean,
    isMyTurn: Boolean,
    ranAway: MutableState<Boolean>,
    ranWaited: MutableState<Boolean>,
) {
    when {
        !battle ||
            !ranAway.value -> {
            ranAway.value = false
            ranWaited.value = false
        }

        // A turn that is not the player's marks that another turn has passed.
        !isMyTurn -> {
            ranWaited.value = true
        }

        // The player's turn clears the flag only after such a wait. A player's turn with no other
        // turn before it keeps the flag set.
        ranWaited.value -> {
            ranAway.value = false
            ranWaited.value = false
        }
    }
}
