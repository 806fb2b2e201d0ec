/*
 * When the effect is disposed, removes the captured entry from starts.entries, so the entry stays
 * listed only while that effect is active.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.DisposableEffectResult

internal class OptionOverlayDisposable2(
    private val starts: FocusStarts,
    private val entry: FocusEntry
) : DisposableEffectResult {
    override fun dispose() {
        starts.entries.remove(entry)
    }
}
