package com.garromex.app.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object LightCompanion {
    /** A key delay of at least this many milliseconds counts as a strike. */
    const val LATE_KEY_MS = 150L
    /** How many strikes inside the window mark the device as weak. */
    const val STRIKES = 3
    /** The window, in milliseconds, that strikes are counted over. */
    const val STRIKE_WINDOW_MS = 60_000L
    /** Minimum interval between updates, in milliseconds. */
    const val MIN_UPDATE_MS = 500L

    /** The user's setting. */
    var mode: LightCompanionMode by mutableStateOf(LightCompanionMode.AUTO)

    /** Whether the device has been judged too slow, from late key presses
     *  counted in [noteKeyDelay]. */
    var deviceWeak: Boolean by mutableStateOf(false)

    private val strikes = ArrayDeque<Long>()
    private val strikesLock = Any()

    /** Whether light mode is in force right now. */
    val on: Boolean get() = when (mode) {
        LightCompanionMode.ON -> true
        LightCompanionMode.OFF -> false
        LightCompanionMode.AUTO -> deviceWeak
    }

    /** Records a late key press; once [STRIKES] of them fall within
     *  [STRIKE_WINDOW_MS], marks the device weak and returns true. */
    fun noteKeyDelay(delayMs: Long, nowMs: Long): Boolean {
        if (delayMs < LATE_KEY_MS || deviceWeak) return false
        synchronized(strikesLock) {
            strikes.addLast(nowMs)
            while (strikes.isNotEmpty() && nowMs - strikes.first() > STRIKE_WINDOW_MS) strikes.removeFirst()
            if (strikes.size < STRIKES) return false
            strikes.clear()
        }
        deviceWeak = true
        return true
    }
}
