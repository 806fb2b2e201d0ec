/*
 * Unregisters the given shown callback from AchievementPopupRoute when its composition effect is
 * disposed.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.DisposableEffectResult

private class AchievementPopupHostDisposable(private val shown: () -> Boolean) : DisposableEffectResult {
    override fun dispose() {
        AchievementPopupRoute.remove(shown)
    }
}
