package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue

/** Shared presence lifecycle for overlays: optionally clears focus when opened, reports the
 *  open state after each composition, and reports false when disposed. */
@Composable
fun OverlayPresence(
  open: Boolean,
  useFocusManager: Boolean = false,
  changed: (Boolean) -> Unit,
) {
  // Lets the dispose handler call the latest callback rather than the one from first composition.
  val currentChanged by androidx.compose.runtime.rememberUpdatedState(changed)
  val scope = if (useFocusManager) androidx.compose.ui.platform.LocalFocusManager.current else null
  androidx.compose.runtime.DisposableEffect(open, scope) {
    if (open) scope?.clearFocus(force = true)
    onDispose { }
  }
  // Keyed on Unit, so false is reported only when leaving composition, not when open flips.
  androidx.compose.runtime.DisposableEffect(Unit) { onDispose { currentChanged(false) } }
  // Runs after every successful composition, reporting the current open state.
  androidx.compose.runtime.SideEffect { currentChanged(open) }
}
