/*
 * Copies the current scroll index and offset into the activity's launcher when the owning Compose
 * effect is disposed, calling both suppliers only at that moment.
 */
package com.garromex.app

import androidx.compose.runtime.DisposableEffectResult

class KeepScrollOnDispose(
    private val activity: LibraryActivity,
    private val index: () -> Int,
    private val offset: () -> Int,
) : DisposableEffectResult {

    override fun dispose() {
        activity.launcher.scrollIndex = index()
        activity.launcher.scrollOffset = offset()
    }
}
