package com.garromex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.delay

/**
 * The session-snapshot capture loop: freezes the bottom screen into
 * [sessionShot] with up to 10 capture attempts, one frame (16 ms) apart.
 *
 * @param engineDelegate state holding the current engine, if any.
 */
suspend fun dsCaptureLoop(
    freezeBehind: Boolean,
    sessionShot: MutableState<ImageBitmap?>,
    menuApp: Boolean,
    activity: GarroMexActivity,
    engineDelegate: State<EmulatorEngine?>,
) {
    // Nothing to capture when a shot is already held or field state bit 0x4
    // is set; a missing engine counts as field state 0.
    if (freezeBehind && sessionShot.value == null &&
        ((engineDelegate.value?.fieldState ?: 0) and (1 shl 2)) == 0) {
        if (menuApp) {
            // The menu app takes the current field shot as it is.
            sessionShot.value = activity.dsShots.field.value
        } else repeat(10) {
            // Stop at the first successful capture; otherwise retry a frame later.
            if (activity.dsShots.capture(true, true) {
                    // Only fills an empty slot, so this callback never overwrites a shot set
                    // meanwhile.
                    if (sessionShot.value == null) sessionShot.value = it
                }) return
            // After ten failed attempts this gives up about 160 ms later, leaving the shot null.
            delay(16)
        }
    }
}
