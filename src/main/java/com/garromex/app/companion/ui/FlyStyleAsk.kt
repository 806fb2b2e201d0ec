package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The fly style question's process-wide open flag. */
object FlyStyleAsk {
  /**
   * This is Compose state, so composables reading it recompose when it opens or closes.
   */
  var showing by mutableStateOf(false)
}
