package com.garromex.app

import androidx.compose.runtime.ProduceStateScope

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads one tile's media off the main thread, once, and remembers it in the launcher state. */
internal suspend fun ProduceStateScope<LoadedMedia?>.loadLauncherMedia(
    mediaRoot: File,
    game: File,
    coverFor: (File) -> File,
    manualCover: (File) -> Boolean,
    state: LauncherState,
    key: String,
) {
    // A non-null value means media already loaded, so recomposition never repeats disk work.
    if (value != null) return
    value = withContext(Dispatchers.IO) {
        LoadedMedia.load(mediaRoot, game, coverFor(game), manualCover(game)).also {
            // Stored under key on the IO thread before value is set.
            state.remember(key, it)
        }
    }
}
