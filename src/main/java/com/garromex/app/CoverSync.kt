package com.garromex.app

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

/**
 * Holds the state of a cover-art sync run. Progress, [log] and
 * [screenScraperError] reset at the start of each run; [start] is a no-op
 * while one is already running.
 */
class CoverSync {
    var running: Boolean by mutableStateOf(false)
        private set

    /** Whether the current (or last) run replaces existing covers. */
    var replace: Boolean by mutableStateOf(false)
        private set

    /** Number of ROMs processed so far in the current (or last) run. */
    var index: Int by mutableIntStateOf(0)
        private set

    /** Number of ROMs in the current (or last) run. */
    var total: Int by mutableIntStateOf(0)
        private set

    /** Activity log (newest first) of fetch outcomes. */
    val log: SnapshotStateList<Pair<String, CoverArtSync.Status>> = mutableStateListOf()

    /** Set by the fetch loop when ScreenScraper refuses the rest of the run. */
    var screenScraperError: String? by mutableStateOf(null)
        private set

    fun start(activity: ComponentActivity, prefs: Prefs, replace: Boolean, onFinished: () -> Unit = {}) {
        if (running) return
        log.clear()
        index = 0
        total = 0
        this.replace = replace
        screenScraperError = null
        // Set before the thread starts, so a second start call returns at the check above.
        running = true
        // Fetches run sequentially off the UI thread; every state write is posted back with
        // runOnUiThread.
        Thread(
            {
                val ctx = activity
                val covers = File(AppStorage.root(ctx), "covers").apply { mkdirs() }
                val roms = RomFolder.libraryRoms(ctx, prefs)
                val pass = CoverArtSync.ScreenScraperPass.of(prefs)
                roms.forEachIndexed { i, rom ->
                    val name = prefs.romDisplayName(rom) ?: GameTitles.defaultLabel(ctx, rom)
                    val status = CoverArtSync.fetchOne(
                        rom,
                        File(covers, "${rom.name}.png"),
                        prefs,
                        replace,
                        pass,
                        GameMedia.root(ctx),
                        name,
                    )
                    // Read here on the worker thread so each posted update carries the pass's
                    // state as of this ROM, not when the UI runnable runs.
                    val stoppedMessage = pass.stopped?.message
                    // A freshly fetched cover is no longer a manual one.
                    if (status == CoverArtSync.Status.REPLACED) {
                        prefs.setRomCoverManual(rom, false)
                    }
                    activity.runOnUiThread {
                        index = i + 1
                        // The UI learns the total only after the first ROM finishes; an empty
                        // library leaves it 0.
                        total = roms.size
                        screenScraperError = stoppedMessage
                        // Newest first, so the list grows at the top.
                        log.add(0, name to status)
                    }
                }
                // Posted after every per-ROM update from this thread, so onFinished sees the final
                // index and log.
                activity.runOnUiThread {
                    running = false
                    onFinished()
                }
            },
            "garromex-cover-sync",
        ).apply { isDaemon = true }.start()
    }
}
