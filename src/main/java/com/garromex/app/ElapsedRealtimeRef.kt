/*
 * Supplies the milliseconds since boot, deep sleep included, as a no-argument function.
 */
package com.garromex.app

import android.os.SystemClock

/** Monotonic clock reference ([SystemClock.elapsedRealtime]). */
internal object ElapsedRealtimeRef : () -> Long {
  override operator fun invoke() = SystemClock.elapsedRealtime()
}
