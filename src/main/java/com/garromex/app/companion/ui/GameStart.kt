/*
 * Holds one process-wide flag as Compose state, so reading composables recompose when it changes.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object GameStart {
    /**
     * Starts false; nothing here sets it.
     */
    var waiting by mutableStateOf(false)
}
