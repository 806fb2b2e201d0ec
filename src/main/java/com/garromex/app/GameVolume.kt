/*
 * Keeps the game volume percent, mute flag and derived gain as shared state; each set recomputes
 * gain, then calls every listener, swallowing their failures.
 */
package com.garromex.app

import java.util.concurrent.CopyOnWriteArrayList

object GameVolume {
    @Volatile var percent = 100
        private set
    @Volatile var muted = false
        private set
    @Volatile var gain = 1f
        private set

    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun addListener(l: () -> Unit) { listeners += l }
    fun removeListener(l: () -> Unit) { listeners -= l }

    fun load(prefs: Prefs) = set(prefs.gameVolume, prefs.gameMuted)

    /**
     * Percent is clamped first, so 150 stores 100; listeners run only after all three fields are
     * written.
     */
    fun set(percent: Int, muted: Boolean) {
        this.percent = percent.coerceIn(0, 100)
        this.muted = muted
        gain = gameAudioGain(this.percent, muted)
        for (l in listeners) runCatching { l() }
    }
}
