package com.garromex.app.companion.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The live dark-mode state: [setting] is the stored mode; [override] is a
 *  temporary value that wins while set. AUTO follows [systemDark]. */
object DarkMode {
    var setting by mutableStateOf(DarkModeSetting.OFF)
    /**
     * Wins over every setting, AUTO included; not snapshot state.
     */
    var override: Boolean? = null
    var systemDark by mutableStateOf(false)

    val on: Boolean get() = override ?: when (setting) {
        DarkModeSetting.OFF -> false
        DarkModeSetting.ON -> true
        DarkModeSetting.AUTO -> systemDark
    }

    fun load() {
        // A missing or out-of-range stored value means OFF.
        setting = ThemeStore.current?.darkMode?.let(DarkModeSetting.entries::getOrNull)
            ?: DarkModeSetting.OFF
    }

    fun set(s: DarkModeSetting) {
        // Stored by ordinal, so entry order must stay fixed.
        ThemeStore.current?.darkMode = s.ordinal
        setting = s
    }
}
