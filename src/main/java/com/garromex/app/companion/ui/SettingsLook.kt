package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Shared display toggles for the settings screens; set() reports every change to onChange.
internal object SettingsLook {
  var descriptions by mutableStateOf(true)
  var tabs by mutableStateOf(true)
  /**
   * A plain var, not state, so changing it triggers no recomposition.
   */
  var lazyHome = true

  var onChange: ((Boolean, Boolean) -> Unit)? = null

  fun set(descriptions: Boolean = this.descriptions, tabs: Boolean = this.tabs) {
    this.descriptions = descriptions
    this.tabs = tabs
    // Called even if nothing changed; lazyHome is never reported.
    onChange?.invoke(descriptions, tabs)
  }
}
