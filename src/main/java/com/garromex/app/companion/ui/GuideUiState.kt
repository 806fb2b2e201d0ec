package com.garromex.app.companion.ui

import androidx.compose.runtime.mutableStateMapOf

/**
 * What the GUIDE page keeps while the companion is open: how far each entry is opened, by the
 * entry's key (0 shows its title only, then its hint where it has one, then its answer).
 */
class GuideUiState {
    private val levels = mutableStateMapOf<String, Int>()

    /** How many of its steps the entry under [key] shows. */
    fun levelOf(key: String): Int = levels[key] ?: 0

    /** Opens the entry under [key] one step further; a tap past its last of [steps] closes it again. */
    fun tap(key: String, steps: Int) {
        levels[key] = if (steps <= 0) 0 else (levelOf(key) + 1) % (steps + 1)
    }
}
