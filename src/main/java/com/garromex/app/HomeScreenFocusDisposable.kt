/*
 * Resets the activity's home focus state when the owning Compose effect is disposed.
 */
package com.garromex.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester

class HomeScreenFocusDisposable(
    private val activity: SettingsActivity,
    private val firstRow: FocusRequester
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check keeps a newer row's requester intact.
        if (activity.homeFirstRow === firstRow) activity.homeFirstRow = null
        activity.homeHasFocus = false
    }
}
