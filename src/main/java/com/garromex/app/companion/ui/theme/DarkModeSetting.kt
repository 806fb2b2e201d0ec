package com.garromex.app.companion.ui.theme

/** The stored dark-mode setting; [next] cycles through the values. */
enum class DarkModeSetting(val label: String) {
    OFF("OFF"), ON("ON"), AUTO("AUTO");
    /**
     * Wraps around: AUTO's next is OFF.
     */
    fun next(): DarkModeSetting = entries[(ordinal + 1) % entries.size]
}
