package com.garromex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.delay

// Hold a still of the frame behind the window: skipped when one is already held or field-state bit 4 is set.
// A menu app takes the current field shot; otherwise a capture is tried for up to 10 frames.
internal suspend fun captureDsShotsUntilReady(
    freezeBehind: Boolean,
    sessionShot: MutableState<ImageBitmap?>,
    menuApp: Boolean,
    activity: GarroMexActivity,
    engine: State<EmulatorEngine?>,
) {
    if (!freezeBehind || sessionShot.value != null) return
    // With no engine the field state counts as 0, so capture proceeds.
    if ((engine.value?.fieldState ?: 0) and 4 != 0) return
    if (menuApp) {
        // Use the current field shot as-is, without the retry loop.
        sessionShot.value = activity.dsShots.field.value; return
    }
    // Up to 10 tries, 16 ms apart, about 160 ms in all.
    repeat(10) {
        // The callback never overwrites a shot already held.
        if (activity.dsShots.capture(true, true) { if (sessionShot.value == null) sessionShot.value = it }) return
        delay(16L)
    }
}
