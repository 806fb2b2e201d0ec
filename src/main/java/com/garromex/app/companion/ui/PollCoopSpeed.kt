/*
 * Copies settings.coopSpeed into speedUi every 100 ms in an endless loop that stops only when its
 * coroutine is cancelled.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import com.garromex.app.companion.CompanionSettings
import com.garromex.app.companion.coop.speed.CoopSpeedUi
import kotlinx.coroutines.delay

internal suspend fun pollCoopSpeed(
    settings: CompanionSettings, speedUi: MutableState<CoopSpeedUi?>,
) {
    while (true) {
        speedUi.value = settings.coopSpeed
        delay(100L)
    }
}
