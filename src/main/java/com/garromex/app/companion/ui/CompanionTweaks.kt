package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The companion's on/off tweaks, read once at start from the stored settings. */
object CompanionTweaks {
    /** One tweak and the key it is stored under. */
    enum class Tweak(val key: String) {
        PARTY_ICONS_MOVE("party_icons_move"),
        JUMP_TO_BATTLE("jump_to_battle"),
    }

    private var on by mutableStateOf(emptySet<Tweak>())

    /** Loads every tweak through [stored], which answers whether a key is switched on. */
    fun load(stored: (String) -> Boolean) {
        on = Tweak.entries.filter { stored(it.key) }.toSet()
    }

    fun get(tweak: Tweak): Boolean = tweak in on
}
