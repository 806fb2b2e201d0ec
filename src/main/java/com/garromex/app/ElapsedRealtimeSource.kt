package com.garromex.app

import android.os.SystemClock

/**
 * Elapsed realtime in millis, used as the clock for co-op presence.
 */
internal object ElapsedRealtimeSource : () -> Long {
    /**
     * Counts from boot including deep sleep and ignores wall-clock changes.
     */
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
