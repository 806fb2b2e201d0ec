package com.garromex.app

/**
 * Whether audio effects are on, as loaded from prefs. Kept static and
 * volatile so audio threads can read it.
 */
object AudioEffects {
    @Volatile var on = false
        private set

    fun load(prefs: Prefs) {
        on = prefs.audioEffects
    }
}
