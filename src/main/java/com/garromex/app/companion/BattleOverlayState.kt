package com.garromex.app.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Latches once input is seen during a battle; cleared when the battle ends. */
class BattleOverlayState {
    var read by mutableStateOf(false)
        private set

    fun observe(inBattle: Boolean, inputState: Int) {
        // Leaving battle always resets this. Within a battle, any nonzero inputState latches it
        // true.
        read = inBattle && (read || inputState != 0)
    }
}
