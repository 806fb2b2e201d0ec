/*
 * Clears the bag state when Compose disposes the effect that returned this result.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.DisposableEffectResult

private class HgssBagBodyDisposableEffect(private val state: HgssBagState) : DisposableEffectResult {
    override fun dispose() {
        state.clear()
    }
}
