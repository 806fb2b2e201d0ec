/*
 * Holds one file's display inputs as a (Composer, Int) callback, and every run defers to
 * LibraryActivity.fileContent with the same captured values.
 */
package com.garromex.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.garromex.app.companion.ui.GbaTextMetrics
import java.io.File

/**
 * Composable content callback that forwards its captured arguments to [LibraryActivity].
 */
class LibraryActivityFileContent(
    private val activity: LibraryActivity,
    private val file: File,
    private val metrics: GbaTextMetrics,
    private val action: () -> Unit,
    private val secondAction: () -> Unit,
    private val state: MutableState<*>,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // The composer and changed value come from the caller on each run; nothing is cached
        // between runs.
        LibraryActivity.fileContent(activity, file, metrics, action, secondAction, state, composer, changed)
    }
}
