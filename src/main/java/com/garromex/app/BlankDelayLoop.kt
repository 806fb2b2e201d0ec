package com.garromex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Resets the long-blank flag, then raises it once [blank] has lasted one
 * second.
 */
suspend fun blankDelayLoop(blank: Boolean, blankLongDelegate: MutableState<Boolean>) {
    // Reset before waiting, so a cancelled wait never leaves the flag raised.
    blankLongDelegate.value = false
    if (blank) {
        delay(1000)
        blankLongDelegate.value = true
    }
}
