package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Whether achievement icons are shown; observable Compose state, on by default.
 */
object AchievementIcons {
    /**
     * Backed by snapshot state, so composables reading it recompose when it changes.
     */
    var shown by mutableStateOf(true)
}
