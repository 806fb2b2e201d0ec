package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

/** Companion light mode; [of] falls back to AUTO for unknown ids. */
enum class LightCompanionMode(val id: Int, val label: String) {
    AUTO(0, tk("AUTO")),
    ON(1, tk("ON")),
    OFF(2, tk("OFF"));

    companion object {
        /**
         * Any id without an entry, such as 7 or -1, gives AUTO.
         */
        fun of(id: Int) = entries.firstOrNull { it.id == id } ?: AUTO
    }
}
