/*
 * Mirrors settings.coopLock into lockUi every 300 ms in an endless loop that stops only when its
 * coroutine is cancelled.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import com.garromex.app.companion.CompanionSettings
import com.garromex.app.companion.coop.lock.CoopLockUi
import kotlinx.coroutines.delay

internal suspend fun pollCoopLock(
    settings: CompanionSettings, lockUi: MutableState<CoopLockUi?>,
) {
    while (true) {
        lockUi.value = settings.coopLock
        delay(300L)
    }
}
