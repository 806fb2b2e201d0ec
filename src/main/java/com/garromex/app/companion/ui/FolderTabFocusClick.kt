package com.garromex.app.companion.ui

import androidx.compose.runtime.State

// Switches to this tab as soon as it gains focus, unless it is already the selected one.
internal fun folderTabFocusClick(selected: Boolean, onClick: () -> Unit, focused: State<Boolean>) {
  // Skipping the selected tab stops a refocus from firing onClick again.
  if (focused.value && !selected) onClick()
}
