package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

// One card of the HOME dashboard, looked up by its stable id.
enum class HomeCard(val id: String, val label: String) {
    // Party and Map are the big cards; Trainer is a small one.
    PARTY("PARTY", tk("PARTY")),
    MAP("MAP", tk("MAP")),
    TRAINER("TRAINER", tk("TRAINER"));

    val big: Boolean get() = this == PARTY || this == MAP

    companion object {
        /**
         * An unknown id gives null, so callers can drop stored ids that match no card.
         */
        fun of(id: String): HomeCard? = entries.find { it.id == id }
    }
}
