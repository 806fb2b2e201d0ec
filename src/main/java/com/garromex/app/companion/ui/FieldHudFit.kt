package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable flag telling the field HUD to use its tight layout.
 */
object FieldHudFit {
    /**
     * Compose state, so composables reading it recompose on change; false until set.
     */
    var tight by mutableStateOf(false)
}
