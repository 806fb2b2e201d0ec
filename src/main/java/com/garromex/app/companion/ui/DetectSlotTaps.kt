package com.garromex.app.companion.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.garromex.app.companion.StateSlots

/**
 * For a present slot: long-press runs onLongPress, tap plays the click sound
 * and then runs onLoad.
 */
internal suspend fun PointerInputScope.detectSlotTaps(
    slot: StateSlots.Slot,
    onLongPress: () -> Unit,
    clickSound: () -> Unit,
    onLoad: () -> Unit,
) = detectTapGestures(
    onLongPress = { if (slot.present) onLongPress() },
    onTap = {
        if (slot.present) {
            // The click sound starts before whatever onLoad sets off.
            clickSound()
            onLoad()
        }
    },
)
