package com.garromex.app

import android.util.Log

/**
 * The app's own crash reports: while enabled, an uncaught exception is logged (with the game that
 * was identified), where the session's log capture keeps it, before the previous handler runs.
 * Off, nothing is written.
 */
internal object CrashReports {
    private const val TAG = "garromex/crash"

    @Volatile private var enabled = false
    @Volatile private var game: String? = null
    private var installed = false

    /** Turns the reports on or off, as the user's setting says. */
    @Synchronized
    fun apply(on: Boolean) {
        enabled = on
        if (!on || installed) return
        installed = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            if (enabled) {
                val playing = game?.let { " while playing $it" } ?: ""
                Log.e(TAG, "crash in ${thread.name}$playing", error)
            }
            previous?.uncaughtException(thread, error)
        }
    }

    /** The game the companion identified, named in later reports. */
    fun gameIdentified(kind: String, id: String?) {
        game = if (id.isNullOrEmpty()) kind else "$kind ($id)"
    }
}
