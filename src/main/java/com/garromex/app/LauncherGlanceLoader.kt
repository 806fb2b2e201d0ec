package com.garromex.app

import androidx.compose.runtime.ProduceStateScope

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads one game's save glance off the main thread; a failure yields null. */
internal suspend fun ProduceStateScope<SaveGlance?>.loadLauncherGlance(glanceFor: (File) -> SaveGlance?, game: File) {
    value = withContext(Dispatchers.IO) {
        // Any exception from glanceFor becomes null, so an unreadable save shows no glance instead
        // of breaking the tile.
        runCatching { glanceFor(game) }.getOrNull()
    }
}
