package com.garromex.app

import android.os.SystemClock

/**
 * Milliseconds since boot, including deep sleep; wall-clock changes do not shift it.
 */
internal object ElapsedRealtimeSource : (() -> Long) {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
