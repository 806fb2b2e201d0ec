/*
 * When its effect is disposed, it removes its FocusEntry from the shared starts.entries.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.DisposableEffectResult

internal class OptionOverlayStartsDisposable(
    private val starts: FocusStarts,
    private val entry: FocusEntry,
) : DisposableEffectResult {
    override fun dispose() {
        starts.entries.remove(entry)
    }
}
