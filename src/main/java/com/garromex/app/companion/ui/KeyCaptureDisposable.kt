/*
 * On effect disposal, cancels the held key capture; a null capture makes disposal a no-op.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.DisposableEffectResult
import com.garromex.app.companion.KeyCapture

class KeyCaptureDisposable(
    private val capture: KeyCapture?
) : DisposableEffectResult {
    override fun dispose() {
        capture?.cancel()
    }
}
