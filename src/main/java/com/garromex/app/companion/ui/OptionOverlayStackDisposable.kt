package com.garromex.app.companion.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class OptionOverlayStackDisposable(
    private val stack: OverlayStack,
    private val entry: OverlayStack.Entry,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    /**
     * The overlay leaves the stack before focus moves. Code reacting to the focus change sees the
     * stack without it.
     */
    override fun dispose() {
        stack.entries.remove(entry)
        // Read once into a local so the null check still holds for the call. When it is null,
        // focus is left where it is.
        val returnTo = entry.returnTo
        if (returnTo != null) {
            // Hand focus back to the element that opened the overlay; failures are ignored.
            runCatching { returnTo.requestFocus() }
        }
    }
}
