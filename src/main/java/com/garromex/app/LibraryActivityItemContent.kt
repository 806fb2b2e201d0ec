/*
 * Captures one file entry's inputs, including a per-file picker, as a (Composer, Int) callback
 * that defers to LibraryActivity.itemContent each time Compose runs it.
 */
package com.garromex.app

import androidx.compose.runtime.Composer
import com.garromex.app.companion.ui.GbaTextMetrics
import java.io.File

/**
 * Composable content callback for a file item; forwards its captured arguments to [LibraryActivity].
 */
class LibraryActivityItemContent(
    private val activity: LibraryActivity,
    private val file: File,
    private val metrics: GbaTextMetrics,
    private val flag: Boolean,
    private val picker: (File) -> Unit,
    private val action: () -> Unit,
    private val secondAction: () -> Unit,
    private val index: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Both () -> Unit actions share a type, so their order here must track itemContent's
        // parameter list.
        LibraryActivity.itemContent(activity, file, metrics, flag, picker, action, secondAction, index, composer, changed)
    }
}
