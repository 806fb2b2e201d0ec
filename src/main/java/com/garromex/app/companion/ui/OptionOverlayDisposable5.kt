/*
 * When the effect is disposed, it first removes the entry from the stack and then asks the entry's
 * returnTo target, if one is set, for focus. runCatching drops any exception from requestFocus so
 * that disposal still completes.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class OptionOverlayDisposable5(
    private val stack: OverlayStack,
    private val entry: OverlayStack.Entry,
    private val scope: DisposableEffectScope
) : DisposableEffectResult {
    override fun dispose() {
        stack.entries.remove(entry)
        entry.returnTo?.let { target -> runCatching { target.requestFocus() } }
    }
}
