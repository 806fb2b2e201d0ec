package com.garromex.app.companion.ui

import androidx.compose.runtime.DisposableEffectResult

/** The field HUD's on-dispose: turns the tight fit off again. */
internal class FieldHudOnDisposeResult : DisposableEffectResult {
  override fun dispose() {
    // This runs when the effect leaves composition, so the tight fit does not outlast the HUD.
    FieldHudFit.tight = false
  }
}
