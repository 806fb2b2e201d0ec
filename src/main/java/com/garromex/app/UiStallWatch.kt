package com.garromex.app

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicLong

/**
 * Debug-only canary: a watchdog that sits OFF the main thread, pokes the main
 * thread every [TICK_MS], and logs the main thread's stack whenever a poke
 * doesn't land within [STALL_MS]. In a debuggable build that's a live "the UI
 * just froze, on this line, right now" -- `adb logcat -s garromex/stall` --
 * with no profiler attached.
 */
object UiStallWatch {

    private const val TAG = "garromex/stall"

    private const val TICK_MS = 100L
    private const val STALL_MS = 300L

    /** How many frames of the main thread's stack to log. */
    private const val STACK_LINES = 40

    fun start(context: Context) {
        // Returns before any thread or handler exists, so a non-debuggable build pays nothing for
        // this.
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return

        val main = Handler(Looper.getMainLooper())
        val lastBeat = AtomicLong(SystemClock.uptimeMillis())

        Thread({ watch(main, lastBeat) }, "garromex-stall-watch")
            .apply {
                // Daemon, so the watcher never keeps the process alive on its own.
                isDaemon = true
                priority = Thread.MIN_PRIORITY
                start()
            }
    }

    private fun watch(main: Handler, lastBeat: AtomicLong) {
        // The beat value a stall was already logged for. A freeze spanning many ticks keeps the
        // same stale beat, so it is logged once. -1 never matches an uptime.
        var reportedFor = -1L
        while (true) {
            // `post`, not `postAtFrontOfQueue` -- we're watching how long the
            // queue makes us wait, so jumping it would make this a liar.
            main.post { lastBeat.set(SystemClock.uptimeMillis()) }
            Thread.sleep(TICK_MS)

            val beat = lastBeat.get()
            val stuckMs = SystemClock.uptimeMillis() - beat
            // E.g. beat at 1000, now 1350: stuck 350 ms, at least STALL_MS, so it is logged.
            if (stuckMs < STALL_MS || reportedFor == beat) continue
            reportedFor = beat

            // Read after the check, so if main recovers in between, this shows where it went next.
            val trace = Looper.getMainLooper().thread.stackTrace
                .take(STACK_LINES)
                .joinToString("\n") { "    at $it" }
            Log.w(TAG, "main thread stopped $stuckMs ms (and counting):\n$trace")
        }
    }
}
