package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Global "show names under every mon icon" flag, kept as a plain Compose state. */
object MonCellNames {
    /**
     * Starts hidden, and composables that read it recompose when it changes.
     */
    var shown by mutableStateOf(false)
}
