package com.garromex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Reset the long-blank flag, and set it again once the bottom has stayed blank for 1 s.
internal suspend fun updateBlankLong(blank: Boolean, blankLong: MutableState<Boolean>) {
    // Cleared first; if cancelled during the delay, it stays false.
    blankLong.value = false; if (blank) { delay(1_000L); blankLong.value = true }
}
