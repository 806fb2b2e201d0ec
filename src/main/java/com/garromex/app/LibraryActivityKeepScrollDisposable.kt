package com.garromex.app

import androidx.compose.runtime.DisposableEffectResult

/**
 * Stores the current scroll index and offset in the launcher when the effect is disposed.
 */
class LibraryActivityKeepScrollDisposable(
    private val activity: LibraryActivity,
    private val index: () -> Int,
    private val offset: () -> Int,
) : DisposableEffectResult {
    /**
     * Both lambdas are read at disposal, so the last position is stored, not the initial one.
     */
    override fun dispose() {
        activity.launcher.scrollIndex = index()
        activity.launcher.scrollOffset = offset()
    }
}
