/*
 * Runs a sequential cover-art fetch over a list of ROMs and exposes its progress as Compose state
 * for the UI. start launches a coroutine that creates the covers directory, then fetches each
 * ROM's cover on the IO dispatcher, bumping index and prepending a labelled status to log after
 * each one. running blocks overlapping runs and is reset in finally.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.Prefs
import com.garromex.app.SharedCoverArtSync
import com.garromex.app.companion.data.mkdirs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.Path

class SharedCoverSync {
    var running by mutableStateOf(false)
        private set
    var replace by mutableStateOf(false)
        private set
    var index by mutableIntStateOf(0)
        private set
    var total by mutableIntStateOf(0)
        private set
    val log = mutableStateListOf<Pair<String, SharedCoverArtSync.Status>>()

    fun start(
        scope: CoroutineScope,
        roms: List<Path>,
        coversDir: Path,
        prefs: Prefs,
        labelOf: (Path) -> String,
        replace: Boolean,
        onFinished: () -> Unit = {},
    ) {
        // A call during an active run is ignored entirely, including its onFinished.
        if (running) return
        log.clear()
        index = 0
        total = roms.size
        this.replace = replace
        running = true
        scope.launch {
            try {
                withContext(Dispatchers.IO) { coversDir.mkdirs() }
                roms.forEachIndexed { i, romPath ->
                    val label = labelOf(romPath)
                    val status =
                        withContext(Dispatchers.IO) {
                            // For example, ROM "a.gba" is written to coversDir/"a.gba.png".
                            val dest = coversDir / "${romPath.name}.png"
                            val result = SharedCoverArtSync.fetchOne(romPath, dest, prefs, replace)
                            if (result == SharedCoverArtSync.Status.REPLACED) prefs.setRomCoverManual(romPath.name, false)
                            result
                        }
                    // index counts finished items, so with 3 ROMs it ends equal to total.
                    index = i + 1
                    // Newest entries go to the top of the log
                    log.add(0, label to status)
                }
            } finally {
                running = false
            }
            // Runs only if every fetch returned, since a thrown exception skips it.
            onFinished()
        }
    }
}
