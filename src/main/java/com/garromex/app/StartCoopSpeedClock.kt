package com.garromex.app

import android.os.SystemClock

/**
 * Monotonic since boot, counting deep sleep; wall-clock changes leave it unaffected.
 */
internal object StartCoopSpeedClock : () -> Long {
    override fun invoke(): Long {
        return SystemClock.elapsedRealtime()
    }
}
