package com.garromex.app

import android.content.Context
import android.util.Log
import java.io.File

/** The full-clocks latch plus its crash-recovery marker. */
object GpuClocks {
    /** Exists while full clocks are held; a start that finds it puts the clocks back to
     *  normal, since the last run ended without doing so. */
    private const val MARKER = "gpu-full-clocks"

    private var on = false

    /** Set once the device refuses full clocks; later requests for them are not retried. */
    private var refused = false

    private var marker: File? = null

    fun init(context: Context) {
        val file = File(context.filesDir, MARKER).also { marker = it }

        if (!file.exists()) return

        // If loading the library or the reset throws, the marker is kept, so the next start tries
        // the reset again.
        runCatching {
            System.loadLibrary("garromex")

            pkGpuFullClocks(false)
        }.onSuccess { file.delete() }

        Diagnostics.note(Log.INFO, "garromex/diag", "gpu clocks: normal again (left full by the last run)")
    }

    fun want(full: Boolean) {
        if (full == on || (full && refused)) return

        // The marker is written before the request, so a crash while clocks are full still leaves
        // it for the next start.
        if (full) runCatching { marker?.createNewFile() }

        // `on` records what the device took, not what was asked.
        val held = runCatching { pkGpuFullClocks(full) }.getOrDefault(false)

        if (full && !held) refused = true

        on = full && held

        // Any outcome that leaves clocks normal, including a refused request, removes the marker.
        if (!on) runCatching { marker?.delete() }

        Diagnostics.note(
            Log.INFO,
            "garromex/diag",
            "gpu clocks: ${if (full) "full" else "normal"}${if (held) "" else " (not taken)"}",
        )
    }

    private external fun pkGpuFullClocks(on: Boolean): Boolean
}
