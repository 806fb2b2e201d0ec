/*
 * Decrements the close control's taker count when the effect leaves composition.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.DisposableEffectResult

class TopBarCloseDisposable(private val close: TopBarClose) : DisposableEffectResult {
    override fun dispose() {
        close.takers -= 1
    }
}
