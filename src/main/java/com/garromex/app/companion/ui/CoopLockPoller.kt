package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import com.garromex.app.companion.CompanionSettings
import com.garromex.app.companion.coop.lock.CoopLockUi
import kotlinx.coroutines.delay

/** Copies the co-op lock state from the settings every 300 ms for as long as it runs. */
suspend fun pollCoopLock(
    settings: CompanionSettings,
    lockUi: MutableState<CoopLockUi?>,
) {
    // This never returns on its own. It stops only when the calling coroutine is cancelled, which
    // takes effect at the delay.
    while (true) {
        val tmp = settings.coopLock
        lockUi.value = tmp
        delay(300)
    }
}
